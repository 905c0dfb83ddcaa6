/*
 * Runs the collector with automatic S3 upload against s3rver, a Node process started once for the
 * whole class, and checks the resulting objects through an SDK client that uses the same
 * credentials. startS3rver must finish before any test, because every test reads the bucket
 * through the static client. stopS3rver closes that client before it kills the process and deletes
 * the process's storage folder. Each test first lays out the install folder and then works under
 * its own temporary folder, so runs never see each other's local output, though they all share the
 * one bucket.
 */
package com.taldadex.util.collector;

import static com.taldadex.util.collector.CollectorTestSupport.awaitPort;
import static com.taldadex.util.collector.CollectorTestSupport.config;
import static com.taldadex.util.collector.CollectorTestSupport.deleteTree;
import static com.taldadex.util.collector.CollectorTestSupport.layInstallFolder;
import static com.taldadex.util.collector.CollectorTestSupport.names;
import static com.taldadex.util.collector.CollectorTestSupport.recorder;
import static com.taldadex.util.collector.CollectorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

/**
 * The S3 upload against s3rver, a local S3 started by the tests over TLS (stubs/s3/prepare.sh
 * makes its certificate); the SDK reaches it through the settings that surefire passes.
 */
class S3UploadTest {

    /**
     * The bucket that s3rver is told to create at start; every object the tests read is fetched
     * from it.
     */
    private static final String BUCKET = "support";
    /**
     * Serves as both access key ID and secret, for the SDK client and for the collector; the
     * failure test swaps only the key ID to get a rejection.
     */
    private static final String KEY = "S3RVER";

    /**
     * These are static, so one s3rver process and one client serve all tests of the class; they
     * are set in startS3rver and released in stopS3rver.
     */
    private static Process s3rver;
    private static Path storage;
    private static S3Client s3;

    @TempDir
    Path temp;

    @BeforeAll
    static void startS3rver() throws Exception {
        // A fresh temporary folder holds the bucket's data, so objects from earlier runs do not
        // appear; it is removed after the tests.
        storage = Files.createTempDirectory("s3rver");
        Path tls = Paths.get(System.getProperty("s3rver.tls"));
        s3rver = new ProcessBuilder("node", System.getProperty("s3rver.script"),
            "-a", "127.0.0.1", "-p", "4568", "-d", storage.toString(), "--configure-bucket", BUCKET,
            "--key", tls.resolve("key.pem").toString(), "--cert", tls.resolve("cert.pem").toString())
            .redirectErrorStream(true)
            .redirectOutput(new File("s3rver.log"))
            .start();
        // The client is built only after this call, and the tests rely on s3rver taking requests
        // once startS3rver returns.
        awaitPort(4568, s3rver);
        // The region and the static credentials match what s3Config gives the collector; no
        // endpoint is set in this code.
        s3 = S3Client.builder()
            .region(Region.US_WEST_1)
            .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(KEY, KEY)))
            .build();
    }

    @AfterAll
    static void stopS3rver() throws Exception {
        s3.close();
        s3rver.destroy();
        // Waiting for the process to exit keeps the storage folder from being deleted while s3rver
        // may still write to it.
        s3rver.waitFor();
        deleteTree(storage);
    }

    @BeforeEach
    void layOut() throws Exception {
        layInstallFolder();
    }

    /**
     * Takes the base configuration from config(folder) and turns upload on. The secret is always
     * KEY, so only the bucket and the key ID vary between tests, and an empty bucket drives the
     * missing-bucket case.
     */
    private Map<String, Object> s3Config(Path folder, String bucket, String accessKeyID) {
        Map<String, Object> config = config(folder);
        config.put("AutoUploadToS3", true);
        config.put("S3BucketName", bucket);
        config.put("S3AccessKeyID", accessKeyID);
        config.put("S3SecretAccessKey", KEY);
        return config;
    }

    /**
     * Reads a whole object into memory, which suits the collection archives; the 100 MB object is
     * streamed instead.
     */
    private byte[] object(String key) {
        return s3.getObjectAsBytes(GetObjectRequest.builder().bucket(BUCKET).key(key).build()).asByteArray();
    }

    /**
     * The archive lands in the bucket; with CleanUpAfterUpload no local copy or staging folder
     * is left.
     */
    @Test
    void uploadLandsTheArchiveInTheBucket() throws Exception {
        List<String> milestones = new ArrayList<>();
        // The archive's object key is the collection folder's name plus .tar.gz, the same name it
        // has in the local out folder, so comparing the bytes shows the bucket holds exactly the
        // local copy.
        Path collection = run(s3Config(temp.resolve("kept"), BUCKET, KEY), recorder(milestones));
        String archiveName = collection.getFileName() + ".tar.gz";
        assertTrue(milestones.contains("S3_UPLOAD_COMPLETED"), milestones.toString());
        assertArrayEquals(Files.readAllBytes(temp.resolve("kept/out").resolve(archiveName)), object(archiveName));

        // A second run goes into its own folder with clean-up on. The milestones must report the
        // local copy skipped and the clean-up done, the uploaded staging folder must be gone and
        // out must be empty, while the bucket still has a non-empty object.
        Map<String, Object> config = s3Config(temp.resolve("cleaned"), BUCKET, KEY);
        config.put("CleanUpAfterUpload", true);
        milestones.clear();
        collection = run(config, recorder(milestones));
        archiveName = collection.getFileName() + ".tar.gz";
        assertTrue(milestones.contains("LOCAL_COPY_SKIPPED") && milestones.contains("CLEANUP_COMPLETED"), milestones.toString());
        assertFalse(Files.exists(temp.resolve("cleaned/uploaded")));
        assertEquals(List.of(), names(temp.resolve("cleaned/out")));
        assertTrue(object(archiveName).length > 0);
    }

    /**
     * A wrong key (s3rver checks the key ID) and a missing bucket name fail the upload, and the local copy is still made.
     */
    @Test
    void failedUploadStillMakesTheLocalCopy() throws Exception {
        List<String> messages = new ArrayList<>();
        // Joins milestone and message into one string, so the checks below can match either a
        // message prefix or the exact text.
        CollectionMilestoneCallback callback = (milestone, collectorName, message, details) -> messages.add(milestone + ": " + message);

        // With a key ID that s3rver does not know, the message must start with the S3 error
        // wording, and the archive must still sit alone in the uploaded folder.
        Path collection = run(s3Config(temp.resolve("wrongkey"), BUCKET, "WRONGKEY"), callback);
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("S3_UPLOAD_FAILED: S3 upload failed: S3 error:")), messages.toString());
        assertEquals(List.of(collection.getFileName() + ".tar.gz"), names(temp.resolve("wrongkey/uploaded")));

        messages.clear();
        // An empty bucket name must fail with the exact message below, and UPLOAD_COMPLETED must
        // still be reported.
        run(s3Config(temp.resolve("nobucket"), "", KEY), callback);
        assertTrue(messages.contains("S3_UPLOAD_FAILED: S3 upload failed: S3BucketName is required for S3 upload"), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("UPLOAD_COMPLETED")), messages.toString());
    }

    /**
     * A file just above 100 MB goes up in parts and arrives whole.
     */
    @Test
    void largeFileGoesUpInParts() throws Exception {
        Path file = temp.resolve("large.tar.gz");
        // The size is 100 MiB plus one byte, which is 104,857,601 bytes.
        long size = 100L * 1024 * 1024 + 1;
        MessageDigest written = MessageDigest.getInstance("SHA-256");
        try (OutputStream out = new DigestOutputStream(Files.newOutputStream(file), written)) {
            Random random = new Random(7);
            byte[] block = new byte[1024 * 1024];
            // Writes 100 full 1 MiB blocks; after that, left is 1 and the last write takes a
            // single byte. The fixed seed makes the content the same on each run, and the digest
            // is taken as the bytes are written.
            for (long left = size; left > 0; left -= block.length) {
                random.nextBytes(block);
                out.write(block, 0, (int) Math.min(block.length, left));
            }
        }

        // Calls S3Uploader directly, without a collection run; the test later reads the object
        // back under the file's name, large.tar.gz.
        S3Uploader.UploadResult result = new S3Uploader(BUCKET, "us-west-1", KEY, KEY, "").upload(file);

        assertTrue(result.isSuccess(), result.getErrorMessage());
        assertEquals(size, result.getBytesUploaded());
        String s3rverLog = Files.readString(Paths.get("s3rver.log"));
        // A logged part 11 and no part 12 mean the 104,857,601 bytes went up in exactly eleven
        // parts.
        assertTrue(s3rverLog.contains("Stored part 11 of") && !s3rverLog.contains("Stored part 12 of"), s3rverLog);
        MessageDigest read = MessageDigest.getInstance("SHA-256");
        // Streams the object through a digest into a null sink, so the download is never held in
        // memory, then compares its SHA-256 with the one taken while writing.
        try (InputStream in = new DigestInputStream(s3.getObject(GetObjectRequest.builder().bucket(BUCKET).key("large.tar.gz").build()), read)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        assertArrayEquals(written.digest(), read.digest());
    }
}
