/*
 * Uploads one local file to an S3 bucket under a key built from a configurable prefix and the file
 * name, and reports the outcome as an UploadResult instead of throwing. upload checks the
 * configuration and the file, then builds a client from the stored static credentials and region.
 * Files up to 100 MB go in a single PutObject, and larger ones go as a multipart upload of 10 MB
 * parts read through readFully. The multipart path starts an upload id, sends each part under it
 * and completes with the collected part ETags. If anything fails it aborts that id and rethrows,
 * so upload can map the error to a failure result.
 */
package com.taldadex.util.collector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

/**
 * Handles S3 upload of diagnostic packages.
 * Uses multipart upload for files larger than 100MB.
 */
public class S3Uploader {
    private static final Logger logger = LogManager.getLogger();

    // Threshold for multipart upload (100MB)
    private static final long MULTIPART_THRESHOLD = 100 * 1024 * 1024;

    // Part size for multipart upload (10MB)
    private static final long PART_SIZE = 10 * 1024 * 1024;

    private final String bucketName;
    private final String region;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String objectPrefix;

    /**
     * Result of S3 upload operation.
     */
    public static class UploadResult {
        private final boolean success;
        private final String s3Url;
        private final String errorMessage;
        private final long bytesUploaded;

        private UploadResult(boolean success, String s3Url, String errorMessage, long bytesUploaded) {
            this.success = success;
            this.s3Url = s3Url;
            this.errorMessage = errorMessage;
            this.bytesUploaded = bytesUploaded;
        }

        public static UploadResult success(String s3Url, long bytesUploaded) {
            return new UploadResult(true, s3Url, null, bytesUploaded);
        }

        public static UploadResult failure(String errorMessage) {
            return new UploadResult(false, null, errorMessage, 0);
        }

        public boolean isSuccess() { return success; }
        public String getS3Url() { return s3Url; }
        public String getErrorMessage() { return errorMessage; }
        public long getBytesUploaded() { return bytesUploaded; }
    }

    /**
     * Constructor for S3Uploader.
     *
     * @param bucketName S3 bucket name
     * @param region AWS region
     * @param accessKeyId AWS access key ID
     * @param secretAccessKey AWS secret access key
     * @param objectPrefix Object key prefix
     */
    public S3Uploader(String bucketName, String region, String accessKeyId, String secretAccessKey, String objectPrefix) {
        this.bucketName = bucketName;
        this.region = region;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        // A null prefix becomes empty so upload can call isEmpty on it without a null check.
        this.objectPrefix = objectPrefix != null ? objectPrefix : "";
    }

    /**
     * Validates the S3 configuration.
     *
     * @return null if valid, error message if invalid
     */
    public String validateConfiguration() {
        if (bucketName == null || bucketName.trim().isEmpty()) {
            return "S3BucketName is required for S3 upload";
        }
        if (accessKeyId == null || accessKeyId.trim().isEmpty()) {
            return "S3AccessKeyID is required for S3 upload";
        }
        if (secretAccessKey == null || secretAccessKey.trim().isEmpty()) {
            return "S3SecretAccessKey is required for S3 upload";
        }
        return null; // Valid
    }

    /**
     * Uploads a file to S3.
     *
     * @param filePath Path to file to upload
     * @return UploadResult with success status and S3 URL
     */
    public UploadResult upload(Path filePath) {
        // Validate configuration
        String validationError = validateConfiguration();
        if (validationError != null) {
            return UploadResult.failure(validationError);
        }

        // Check file exists
        if (!Files.exists(filePath)) {
            return UploadResult.failure("File does not exist: " + filePath);
        }

        try {
            long fileSize = Files.size(filePath);
            String fileName = filePath.getFileName().toString();

            // Construct S3 object key
            String objectKey = objectPrefix.isEmpty() ? fileName : objectPrefix + "/" + fileName;

            // Remove leading slash if present
            if (objectKey.startsWith("/")) {
                // Only the first character is removed, so a prefix "/diag" yields
                // "diag/pkg.tar.gz".
                objectKey = objectKey.substring(1);
            }

            logger.debug("Uploading to S3: bucket={}, key={}, size={} bytes", bucketName, objectKey, fileSize);

            // Create S3 client
            AwsBasicCredentials credentials = AwsBasicCredentials.create(accessKeyId, secretAccessKey);
            // A new client is built for each call and closed by try-with-resources when either
            // upload path returns or throws.
            try (S3Client s3Client = S3Client.builder()
                    .region(Region.of(region))
                    .credentialsProvider(StaticCredentialsProvider.create(credentials))
                    .build()) {

                // Use multipart upload for large files
                if (fileSize > MULTIPART_THRESHOLD) {
                    return uploadMultipart(s3Client, filePath, objectKey, fileSize);
                } else {
                    return uploadSimple(s3Client, filePath, objectKey, fileSize);
                }
            }

        } catch (S3Exception e) {
            // S3Exception must be caught before the generic Exception so that its service error
            // text, not the generic message, goes into the failure result.
            logger.debug("S3 upload failed: {}", e.awsErrorDetails().errorMessage(), e);
            return UploadResult.failure("S3 error: " + e.awsErrorDetails().errorMessage());
        } catch (Exception e) {
            logger.debug("S3 upload failed", e);
            return UploadResult.failure("Upload failed: " + e.getMessage());
        }
    }

    /**
     * Uploads file using simple PutObject.
     */
    private UploadResult uploadSimple(S3Client s3Client, Path filePath, String objectKey, long fileSize) throws Exception {
        logger.debug("Using simple upload for file: {} ({} bytes)", filePath.getFileName(), fileSize);

        PutObjectRequest putRequest = PutObjectRequest.builder()
            .bucket(bucketName)
            .key(objectKey)
            .contentType("application/gzip")
            .build();

        s3Client.putObject(putRequest, RequestBody.fromFile(filePath));

        String s3Url = String.format("s3://%s/%s", bucketName, objectKey);
        logger.debug("Upload completed successfully: {}", s3Url);

        return UploadResult.success(s3Url, fileSize);
    }

    /**
     * Uploads file using multipart upload.
     */
    private UploadResult uploadMultipart(S3Client s3Client, Path filePath, String objectKey, long fileSize) throws Exception {
        logger.debug("Using multipart upload for file: {} ({} bytes, {} MB)",
            filePath.getFileName(), fileSize, fileSize / 1024.0 / 1024.0);

        // Initiate multipart upload
        CreateMultipartUploadRequest createRequest = CreateMultipartUploadRequest.builder()
            .bucket(bucketName)
            .key(objectKey)
            .contentType("application/gzip")
            .build();

        CreateMultipartUploadResponse createResponse = s3Client.createMultipartUpload(createRequest);
        // Obtained outside the try so the abort handler below can use the same id.
        String uploadId = createResponse.uploadId();

        try {
            // Upload parts
            List<CompletedPart> completedParts = new ArrayList<>();
            // One buffer is reused for every part; PART_SIZE fits in an int, so the cast keeps its
            // value.
            byte[] buffer = new byte[(int) PART_SIZE];
            // S3 part numbers start at 1 and rise by one per part, so after the loop partNumber is
            // one more than the number of parts, hence partNumber - 1 in the completion log.
            int partNumber = 1;
            long bytesUploaded = 0;

            try (InputStream inputStream = Files.newInputStream(filePath)) {
                int bytesRead;
                // readFully returns 0 only at end of file, which ends the loop; any count shorter
                // than the buffer marks the last part.
                while ((bytesRead = readFully(inputStream, buffer)) > 0) {
                    logger.debug("Uploading part {} ({} bytes)", partNumber, bytesRead);

                    // Upload part
                    UploadPartRequest uploadPartRequest = UploadPartRequest.builder()
                        .bucket(bucketName)
                        .key(objectKey)
                        .uploadId(uploadId)
                        .partNumber(partNumber)
                        .build();

                    // A full read sends the buffer as it is; a short final read is trimmed with
                    // Arrays.copyOf so only the bytes read are sent.
                    byte[] partData = bytesRead == buffer.length ? buffer : Arrays.copyOf(buffer, bytesRead);
                    UploadPartResponse uploadPartResponse = s3Client.uploadPart(
                        uploadPartRequest,
                        RequestBody.fromBytes(partData));

                    // Record completed part
                    completedParts.add(CompletedPart.builder()
                        .partNumber(partNumber)
                        .eTag(uploadPartResponse.eTag())
                        .build());

                    bytesUploaded += bytesRead;
                    partNumber++;
                }
            }

            // Complete multipart upload
            CompletedMultipartUpload completedUpload = CompletedMultipartUpload.builder()
                .parts(completedParts)
                .build();

            CompleteMultipartUploadRequest completeRequest = CompleteMultipartUploadRequest.builder()
                .bucket(bucketName)
                .key(objectKey)
                .uploadId(uploadId)
                .multipartUpload(completedUpload)
                .build();

            s3Client.completeMultipartUpload(completeRequest);

            String s3Url = String.format("s3://%s/%s", bucketName, objectKey);
            logger.debug("Multipart upload completed successfully: {} ({} parts)", s3Url, partNumber - 1);

            return UploadResult.success(s3Url, bytesUploaded);

        } catch (Exception e) {
            // Abort multipart upload on error
            logger.debug("Aborting multipart upload due to error", e);
            try {
                AbortMultipartUploadRequest abortRequest = AbortMultipartUploadRequest.builder()
                    .bucket(bucketName)
                    .key(objectKey)
                    .uploadId(uploadId)
                    .build();
                // A failed abort is only logged, so it cannot replace the original exception
                // rethrown below.
                s3Client.abortMultipartUpload(abortRequest);
            } catch (Exception abortEx) {
                logger.debug("Failed to abort multipart upload", abortEx);
            }
            // Rethrown so that upload's catch blocks produce the failure result.
            throw e;
        }
    }

    /**
     * Reads exactly 'buffer.length' bytes from input stream, or until EOF.
     * Returns number of bytes read.
     */
    private int readFully(InputStream is, byte[] buffer) throws IOException {
        int totalRead = 0;
        int remaining = buffer.length;

        while (remaining > 0) {
            int read = is.read(buffer, totalRead, remaining);
            if (read == -1) {
                break; // EOF
            }
            totalRead += read;
            remaining -= read;
        }

        return totalRead;
    }
}
