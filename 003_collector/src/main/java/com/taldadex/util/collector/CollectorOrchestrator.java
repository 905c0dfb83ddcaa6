/*
 * Runs one support-data collection from start to finish. The constructor builds an output manager
 * and initializes five collectors in a fixed order. execute then validates the enabled collectors,
 * runs each one into its own output subdirectory, cleans up every collector, and writes interval
 * info, settings and a text summary from the gathered results. It then packs the collection
 * directory into a tar.gz archive, and config flags decide whether to upload it to S3, copy it to
 * an upload directory and delete the staging files. Each stage reports progress through the
 * optional milestone callback, and failures in that callback are only logged.
 */
package com.taldadex.util.collector;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Orchestrates the execution of all data collectors.
 * Manages collector lifecycle, validation, execution, and result aggregation.
 */
public class CollectorOrchestrator {

    private static final Logger logger = LogManager.getLogger();
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Read both in the constructor and during execute; every value read here with a cast must have
     * that type (String, Integer or Boolean), or the cast throws ClassCastException.
     */
    private final Map<String, Object> config;
    private final OutputManager outputManager;
    private final List<Collector> collectors;
    /**
     * Each run of an enabled collector appends one entry here, including runs that threw, and
     * nothing ever clears it, so generateSummary reports every result this instance has recorded.
     */
    private final List<CollectionResult> results;
    /**
     * May be null, in which case emitMilestone does nothing and no progress events go out.
     */
    private final CollectionMilestoneCallback callback;

    /**
     * Constructor without callback.
     */
    public CollectorOrchestrator(Map<String, Object> config) throws Exception {
        // Delegates with a null callback, so this orchestrator emits no milestone events.
        this(config, null);
    }

    /**
     * Constructor with optional callback.
     */
    public CollectorOrchestrator(Map<String, Object> config, CollectionMilestoneCallback callback) throws Exception {
        this.config = config;
        this.collectors = new ArrayList<>();
        this.results = new ArrayList<>();
        this.callback = callback;

        // Initialize output manager
        String outputDir = (String) config.getOrDefault("OutputDirectory", "./taldadex-scout-output");
        // Fixed to true; no config key controls it.
        boolean includeTimestamp = true;
        this.outputManager = new OutputManager(outputDir, includeTimestamp);

        // Initialize collectors
        initializeCollectors();
    }

    /**
     * Initialize all collector instances based on configuration.
     */
    private void initializeCollectors() throws Exception {
        // Any exception from a collector's initialize propagates out of the constructor, so no
        // orchestrator is built if one collector fails to initialize; the order of additions below
        // is the order used for validation, execution and cleanup.
        logger.debug("Initializing collectors...");

        // Add collectors in execution order
        JVMCollector jvmCollector = new JVMCollector();
        jvmCollector.initialize(config);
        collectors.add(jvmCollector);

        SystemCollector systemCollector = new SystemCollector();
        systemCollector.initialize(config);
        collectors.add(systemCollector);

        FileCollector fileCollector = new FileCollector();
        fileCollector.initialize(config);
        collectors.add(fileCollector);

        TaldadexAPICollector apiCollector = new TaldadexAPICollector();
        apiCollector.initialize(config);
        collectors.add(apiCollector);

        MDRCollector mdrCollector = new MDRCollector();
        mdrCollector.initialize(config);
        collectors.add(mdrCollector);

        logger.debug("Initialized {} collectors", collectors.size());
    }

    /**
     * Execute all collectors and generate summary.
     */
    public void execute() throws Exception {
        // totalDuration is computed right after collector cleanup, so it covers validation,
        // collection and cleanup but not the settings, summary, archive, upload or staging-cleanup
        // steps that follow.
        long startTime = System.currentTimeMillis();
        logger.debug("=== Starting TaldadexScout Support Data Collection ===");
        logger.debug("Output directory: {}", outputManager.getCollectionDir());

        // Emit collection started milestone
        emitMilestone("COLLECTION_STARTED", null, "Support data collection started",
            createDetails("output_path", outputManager.getCollectionDir().toString()));

        // Validate all collectors
        logger.debug("Validating collectors...");
        // Issues are prefixed with the collector name, e.g. "FileCollector: Logs directory does
        // not exist: /opt/app/logs"; they are only logged and counted, never block collection and
        // are not written to the summary.
        List<String> allIssues = new ArrayList<>();

        for (Collector collector : collectors) {
            // Disabled collectors are not validated at all.
            if (collector.isEnabled()) {
                ValidationResult validation = collector.validate();
                if (!validation.isValid()) {
                    logger.debug("Collector {} validation failed:", collector.getName());
                    for (String issue : validation.getIssues()) {
                        logger.debug("  - {}", issue);
                        allIssues.add(collector.getName() + ": " + issue);
                    }
                }
            }
        }

        if (!allIssues.isEmpty()) {
            logger.debug("Found {} validation issues, but continuing with collection", allIssues.size());
        }

        // Execute collectors
        logger.debug("Executing collectors...");
        for (Collector collector : collectors) {
            if (collector.isEnabled()) {
                logger.debug("Running collector: {}", collector.getName());

                // Each collector runs in its own try, so one that throws is recorded as a failure
                // and the later collectors still run.
                try {
                    // Determine output directory for this collector based on name
                    Path collectorOutputDir = getCollectorOutputDir(collector);
                    CollectionResult result = collector.collect(collectorOutputDir);
                    results.add(result);

                    // Emit collector completion milestone
                    if (result.isSuccess()) {
                        logger.debug("Collector {} completed successfully: {} files collected in {} ms",
                            collector.getName(), result.getFilesCollected().size(), result.getDurationMs());
                        emitMilestone("COLLECTOR_COMPLETED", collector.getName(),
                            String.format("%s completed successfully", collector.getName()),
                            createDetails(
                                "files_collected", result.getFilesCollected().size(),
                                "duration_ms", result.getDurationMs(),
                                "error_count", result.getErrors().size(),
                                "warning_count", result.getWarnings().size()
                            ));
                    } else {
                        logger.debug("Collector {} completed with errors", collector.getName());
                        // Both branches emit the same COLLECTOR_COMPLETED milestone with the same
                        // detail keys; only the message tells a clean result from one that carries
                        // errors.
                        emitMilestone("COLLECTOR_COMPLETED", collector.getName(),
                            String.format("%s completed with errors", collector.getName()),
                            createDetails(
                                "files_collected", result.getFilesCollected().size(),
                                "duration_ms", result.getDurationMs(),
                                "error_count", result.getErrors().size(),
                                "warning_count", result.getWarnings().size()
                            ));
                    }

                    // Log errors and warnings
                    for (String error : result.getErrors()) {
                        logger.debug("  Error: {}", error);
                    }
                    for (String warning : result.getWarnings()) {
                        logger.debug("  Warning: {}", warning);
                    }

                } catch (Exception e) {
                    // A thrown exception is turned into a synthetic result with one error
                    // "Exception: <message>" and duration 0, so the summary still has an entry for
                    // that collector; the matching COLLECTOR_FAILED milestone reports error_count
                    // 1.
                    logger.debug("Collector {} failed with exception", collector.getName(), e);
                    CollectionResult errorResult = new CollectionResult.Builder(collector.getName())
                        .addError("Exception: " + e.getMessage())
                        .duration(0)
                        .build();
                    results.add(errorResult);

                    // Emit collector failed milestone
                    emitMilestone("COLLECTOR_FAILED", collector.getName(),
                        String.format("%s failed: %s", collector.getName(), e.getMessage()),
                        createDetails(
                            "error_count", 1
                        ));
                }
            } else {
                // Disabled collectors add no result, so they do not appear in the summary or its
                // counts.
                logger.debug("Collector {} is disabled, skipping", collector.getName());
            }
        }

        // Clean up collectors
        for (Collector collector : collectors) {
            // Cleanup is called on every collector, enabled or not, only after all have run; an
            // exception here is logged and does not stop the other cleanups or the archiving.
            try {
                collector.cleanup();
            } catch (Exception e) {
                logger.debug("Error during cleanup of collector {}", collector.getName(), e);
            }
        }

        // Calculate duration
        long totalDuration = System.currentTimeMillis() - startTime;

        // Write monitoring interval info
        int monitoringIntervalCount = (Integer) config.getOrDefault("MonitoringIntervalCount", 1);
        // The defaults 1 and 60 apply only when the keys are absent; a present value must be an
        // Integer for the cast.
        int monitoringIntervalWaitSeconds = (Integer) config.getOrDefault("MonitoringIntervalWaitSeconds", 60);
        outputManager.writeIntervalInfo(monitoringIntervalCount, monitoringIntervalWaitSeconds);

        // Write all configuration settings
        outputManager.writeSettingsJson(config);

        // Generate summary
        generateSummary(totalDuration);

        // Compress collection directory
        logger.debug("Creating tar.gz archive of collected data...");
        // The service request ID and the detected server name are both handed to the archive step;
        // the server name may be null and is passed even then.
        String serviceRequestID = (String) config.getOrDefault("ServiceRequestID", "");

        // Detect server name for archive naming
        String serverName = outputManager.detectServerName();
        if (serverName != null) {
            logger.debug("Detected server name for archive filename: {}", serverName);
        }

        Path archiveFilePath = outputManager.zipCollectionDirectory(serviceRequestID, serverName);

        // A null path means archiving failed: upload, local copy and staging cleanup are all
        // skipped, ARCHIVE_FAILED is emitted, and COLLECTION_COMPLETED later reports an empty
        // archive_path.
        if (archiveFilePath != null) {
            logger.debug("Archive created: {}", archiveFilePath);

            // Emit tar.gz archive creation milestone
            emitMilestone("ARCHIVE_COMPLETED", null, "Tar.gz archive created successfully",
                createDetails("output_path", archiveFilePath.toString()));

            // Check if automatic S3 upload is enabled
            boolean autoUploadToS3 = (Boolean) config.getOrDefault("AutoUploadToS3", false);
            // Both flags default to false when absent; a present value must be a Boolean.
            boolean cleanUpAfterUpload = (Boolean) config.getOrDefault("CleanUpAfterUpload", false);

            // Track S3 upload status for cleanup decision
            boolean s3UploadSuccess = false;
            // The upload flag stays false when AutoUploadToS3 is off, which keeps both the
            // skip-local-copy condition and the upload-based cleanup condition false.
            String s3Url = null;

            if (autoUploadToS3) {
                logger.debug("S3 upload enabled, starting upload...");

                // Emit S3 upload started milestone
                emitMilestone("S3_UPLOAD_STARTED", null, "Starting S3 upload",
                    createDetails("archive_path", archiveFilePath.toString()));

                // Get S3 configuration
                String bucketName = (String) config.getOrDefault("S3BucketName", "");
                // This region default applies only when S3Region is absent.
                String region = (String) config.getOrDefault("S3Region", "us-west-1");
                String accessKeyID = (String) config.getOrDefault("S3AccessKeyID", "");
                String secretAccessKey = (String) config.getOrDefault("S3SecretAccessKey", "");
                String endpoint = "";

                // Create S3Uploader and upload
                S3Uploader s3Uploader = new S3Uploader(bucketName, region, accessKeyID, secretAccessKey, endpoint);
                S3Uploader.UploadResult uploadResult = s3Uploader.upload(archiveFilePath);

                // Success is read from the returned UploadResult; a failed upload only emits
                // S3_UPLOAD_FAILED, and the local copy and cleanup steps below still run.
                if (uploadResult.isSuccess()) {
                    s3UploadSuccess = true;
                    s3Url = uploadResult.getS3Url();
                    logger.debug("S3 upload completed successfully: {}", s3Url);
                    // Emit S3 upload completed milestone
                    emitMilestone("S3_UPLOAD_COMPLETED", null, "S3 upload completed successfully",
                        createDetails(
                            "s3_url", s3Url,
                            "bytes_uploaded", uploadResult.getBytesUploaded()
                        ));
                } else {
                    logger.debug("S3 upload failed: {}", uploadResult.getErrorMessage());
                    // Emit S3 upload failed milestone
                    emitMilestone("S3_UPLOAD_FAILED", null, "S3 upload failed: " + uploadResult.getErrorMessage(),
                        createDetails("error", uploadResult.getErrorMessage()));
                }
            }

            // Determine if we should skip local copy
            // Skip if: CleanUpAfterUpload=true AND S3 upload succeeded
            boolean skipLocalCopy = autoUploadToS3 && cleanUpAfterUpload && s3UploadSuccess;

            // The copy is skipped only when auto-upload and CleanUpAfterUpload are both on and the
            // upload succeeded, e.g. true/true/success skips it, while true/true/failure or
            // true/false/success still copies.
            if (!skipLocalCopy) {
                // Copy to upload directory
                String uploadDirectory = (String) config.getOrDefault("UploadDirectory", "UploadedFiles");
                logger.debug("Copying archive to upload directory: {}", uploadDirectory);

                // The copy must happen before the cleanup below, because that cleanup may delete
                // the archive file; a null return means the copy failed and UPLOAD_FAILED is
                // emitted.
                Path uploadedFilePath = outputManager.copyToUploadDirectory(archiveFilePath, uploadDirectory);

                if (uploadedFilePath != null) {
                    logger.debug("Archive copied to upload directory: {}", uploadedFilePath);

                    // Emit upload completed milestone
                    emitMilestone("UPLOAD_COMPLETED", null, "Archive copied to upload directory",
                        createDetails("output_path", uploadedFilePath.toString()));
                } else {
                    logger.debug("Failed to copy archive to upload directory");
                    // Emit upload failed milestone
                    emitMilestone("UPLOAD_FAILED", null, "Failed to copy archive to upload directory",
                        createDetails());
                }
            } else {
                logger.debug("Skipping local copy - CleanUpAfterUpload enabled and S3 upload succeeded");

                // Emit local copy skipped milestone
                emitMilestone("LOCAL_COPY_SKIPPED", null, "Local copy skipped - CleanUpAfterUpload enabled and S3 upload succeeded",
                    createDetails("s3_url", s3Url));
            }

            // Determine if we should cleanup staging directory and archive file
            // Cleanup if: CleanupStageAfterZipCreated=true OR (CleanUpAfterUpload=true AND S3 upload succeeded)
            boolean cleanupStage = (Boolean) config.getOrDefault("CleanupStageAfterZipCreated", false);
            // E.g. CleanupStageAfterZipCreated=true with no upload copies the archive and then
            // deletes staging and archive; CleanUpAfterUpload=true with a failed upload keeps
            // everything.
            boolean shouldCleanup = cleanupStage || (cleanUpAfterUpload && s3UploadSuccess);

            if (shouldCleanup) {
                logger.debug("Cleaning up staging directory and archive file...");
                // Both deletions are attempted whatever the first one returns; CLEANUP_COMPLETED
                // needs both to report success, otherwise CLEANUP_FAILED is emitted.
                boolean stageDirCleanupSuccess = outputManager.cleanupStagingDirectory();
                boolean archiveFileCleanupSuccess = outputManager.deleteZipFile(archiveFilePath);

                if (stageDirCleanupSuccess && archiveFileCleanupSuccess) {
                    logger.debug("Staging cleanup completed successfully (directory and archive file deleted)");

                    // Emit cleanup completed milestone
                    emitMilestone("CLEANUP_COMPLETED", null, "Staging directory and archive file cleaned up successfully",
                        createDetails());
                } else {
                    logger.debug("Staging cleanup partially failed (stagedir: {}, archivefile: {})",
                        stageDirCleanupSuccess, archiveFileCleanupSuccess);

                    // Emit cleanup failed milestone
                    emitMilestone("CLEANUP_FAILED", null, "Failed to cleanup staging directory or archive file",
                        createDetails());
                }
            }
        } else {
            logger.debug("Failed to create archive");

            // Emit tar.gz archive creation failed milestone
            emitMilestone("ARCHIVE_FAILED", null, "Failed to create tar.gz archive",
                createDetails());
        }

        // Completion is logged and emitted whether or not the archive was created; duration_ms is
        // the earlier totalDuration.
        logger.debug("=== TaldadexScout Support Data Collection Completed ===");
        logger.debug("Total duration: {} ms", totalDuration);
        logger.debug("Output location: {}", outputManager.getCollectionDir());

        // Emit collection completed milestone
        emitMilestone("COLLECTION_COMPLETED", null, "Support data collection completed",
            createDetails(
                "duration_ms", totalDuration,
                "output_path", outputManager.getCollectionDir().toString(),
                "archive_path", archiveFilePath != null ? archiveFilePath.toString() : ""
            ));

        if (archiveFilePath != null) {
            logger.debug("Archive: {}", archiveFilePath);
        }
    }

    /**
     * Get the output directory for a specific collector based on its name.
     */
    private Path getCollectorOutputDir(Collector collector) {
        // Map collector name to output subdirectory
        switch (collector.getName()) {
            // The names must match each collector's getName exactly; any other name, such as one
            // changed in a collector, falls back to the collection root directory.
            case "JVMCollector":
                return outputManager.getJvmDir();
            case "SystemCollector":
                return outputManager.getSystemDir();
            case "FileCollector":
                return outputManager.getFilesDir();
            case "TaldadexAPICollector":
                return outputManager.getTaldadexApiDir();
            case "MDRCollector":
                return outputManager.getFilesMdrDir();
            default:
                // If collector is not recognized, use the base collection directory
                return outputManager.getCollectionDir();
        }
    }

    /**
     * Generate and write the summary report.
     */
    private void generateSummary(long totalDuration) {
        // Writes a plain-text report to the summary path; any exception, including I/O failure, is
        // logged and swallowed so that execute goes on to archiving.
        logger.debug("Generating summary...");

        try (PrintWriter writer = new PrintWriter(new FileWriter(outputManager.getSummaryPath().toFile()))) {
            writer.println("=== TaldadexScout Support Data Collection Summary ===");
            writer.println();
            writer.println("Collection Time: " + LocalDateTime.now().format(TIMESTAMP_FORMAT));
            // E.g. 2500 ms is written as "2500 ms (2.5 seconds)".
            writer.println("Total Duration: " + totalDuration + " ms (" + (totalDuration / 1000.0) + " seconds)");
            writer.println("Output Directory: " + outputManager.getCollectionDir());
            writer.println();
            writer.println("=== Collector Results ===");
            writer.println();

            int totalFiles = 0;
            long totalSize = 0;
            int successCount = 0;
            int errorCount = 0;

            // Results appear in execution order, one block per collector that ran or threw.
            for (CollectionResult result : results) {
                writer.println("Collector: " + result.getCollectorName());
                writer.println("  Status: " + (result.isSuccess() ? "SUCCESS" : "FAILED"));
                writer.println("  Duration: " + result.getDurationMs() + " ms");
                writer.println("  Files Collected: " + result.getFilesCollected().size());

                // List collected files
                for (String file : result.getFilesCollected()) {
                    writer.println("    - " + file);
                }

                if (!result.getErrors().isEmpty()) {
                    writer.println("  Errors:");
                    for (String error : result.getErrors()) {
                        writer.println("    - " + error);
                    }
                }

                if (!result.getWarnings().isEmpty()) {
                    writer.println("  Warnings:");
                    for (String warning : result.getWarnings()) {
                        writer.println("    - " + warning);
                    }
                }

                // Add metadata information
                if (!result.getMetadata().isEmpty()) {
                    // Printed using the map's toString form, e.g. {workingDirectory=/opt/app}.
                    writer.println("  Metadata: " + result.getMetadata());
                }

                writer.println();

                // Totals include failed results as well, so files from a collector that reported
                // errors still count.
                totalFiles += result.getFilesCollected().size();
                totalSize += result.getTotalSizeBytes();

                // Every result lands in exactly one counter, so Successful plus Failed equals
                // Total Collectors Run.
                if (result.isSuccess()) {
                    successCount++;
                } else {
                    errorCount++;
                }
            }

            writer.println("=== Overall Statistics ===");
            writer.println("Total Collectors Run: " + results.size());
            writer.println("Successful: " + successCount);
            writer.println("Failed: " + errorCount);
            writer.println("Total Files Collected: " + totalFiles);
            // E.g. 3145728 bytes is written as "3.0 MB".
            writer.println("Total Size: " + totalSize + " bytes (" + (totalSize / 1024.0 / 1024.0) + " MB)");

            logger.debug("Summary generated: {}", outputManager.getSummaryPath());

        } catch (Exception e) {
            logger.debug("Failed to generate summary", e);
        }
    }

    /**
     * Returns the output directory where collected files are stored.
     *
     * @return Path to the collection directory
     */
    public Path getOutputDirectory() {
        return outputManager.getCollectionDir();
    }

    /**
     * Helper method to emit a milestone event.
     */
    private void emitMilestone(String milestone, String collectorName, String message, Map<String, Object> details) {
        // Callback exceptions are caught and logged, so a failing listener cannot abort the
        // collection.
        if (callback != null) {
            try {
                callback.onMilestone(milestone, collectorName, message, details);
            } catch (Exception e) {
                logger.debug("Error emitting milestone {}: {}", milestone, e.getMessage(), e);
            }
        }
    }

    /**
     * Helper method to create a details map from key-value pairs.
     */
    private Map<String, Object> createDetails(Object... keyValuePairs) {
        // Arguments are read as key/value pairs, and a trailing key with no value is dropped, e.g.
        // ("files_collected", 3, "duration_ms") gives {files_collected=3}; keys go through
        // toString, so a null key throws NullPointerException, and each call returns a new map, so
        // no two milestones share one.
        Map<String, Object> details = new HashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            if (i + 1 < keyValuePairs.length) {
                details.put(keyValuePairs[i].toString(), keyValuePairs[i + 1]);
            }
        }
        return details;
    }
}
