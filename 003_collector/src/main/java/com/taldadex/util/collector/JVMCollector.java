/*
 * Gathers JVM diagnostics for one target process by running the JDK command-line tools jstack,
 * jcmd and jmap, and records each output file, warning and error in a CollectionResult.
 * determineEnabled must run first: it loads every setting field and resolves the PID, and both
 * performAdditionalValidation and collect read those fields. collect runs the enabled steps in a
 * fixed order: thread dumps, heap info, heap histogram, then JFR. Each step sits in its own try,
 * so a thrown exception becomes one error entry and the later steps still run.
 */
package com.taldadex.util.collector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * JVM data collector for thread dumps, heap information, and Java Flight Recorder.
 *
 * <p>This collector gathers JVM-level diagnostic information from the Taldadex server process,
 * including thread dumps, heap information, and JFR recordings.
 *
 * <h2>Collected Data:</h2>
 * <ul>
 *   <li><strong>Thread Dumps:</strong> jstack snapshots with configurable count and interval</li>
 *   <li><strong>Java Heap Info:</strong> jcmd GC.heap_info output</li>
 *   <li><strong>Java Heap Histogram:</strong> jmap -histo:live output</li>
 *   <li><strong>Java Flight Recorder:</strong> JFR recordings, optionally unlocking commercial features first</li>
 * </ul>
 *
 * @see BaseCollector
 */
public class JVMCollector extends BaseCollector {

    /**
     * The pattern gives month-day-year, then hour:minute:second.millis, so the file names built
     * from it contain colons.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("MM-dd-yyyy-HH:mm:ss.SSS");

    // Configuration fields
    private boolean collectThreadDumps;
    /**
     * Defaults to 4 dumps; with the 10-second default interval that is three sleeps, so at least
     * 30 seconds plus the time jstack takes.
     */
    private int threadDumpCount;
    /**
     * Wait in whole seconds between consecutive dumps; there is no wait after the last dump.
     */
    private int threadDumpIntervalSeconds;
    /**
     * When true, jstack gets -l, which adds lock details to each dump.
     */
    private boolean threadDumpIncludeLocks;
    private boolean collectJavaHeapInfo;
    private boolean collectJavaHeapHistogram;
    private boolean collectJFR;
    /**
     * Passed to JFR.start as its duration. collect also blocks for this many seconds plus 5, so
     * the 300-second default holds the caller for about five minutes.
     */
    private int jfrDurationSeconds;
    /**
     * Only read by the JFR step. It defaults to true even though JFR itself defaults to off.
     */
    private boolean unlockCommercialFeatures;
    /**
     * Stays null when neither the config nor PIDDetector yields a PID; validation reports this
     * case.
     */
    private Integer taldadexPID;

    @Override
    public String getName() {
        return "JVMCollector";
    }

    @Override
    protected boolean determineEnabled() {
        // Load configuration
        collectThreadDumps = getConfigBoolean("CollectThreadDumps", false);
        threadDumpCount = getConfigInteger("ThreadDumpCount", 4);
        threadDumpIntervalSeconds = getConfigInteger("ThreadDumpIntervalSeconds", 10);
        threadDumpIncludeLocks = getConfigBoolean("ThreadDumpIncludeLocks", true);

        collectJavaHeapInfo = getConfigBoolean("CollectJavaHeapInfo", false);
        collectJavaHeapHistogram = getConfigBoolean("CollectJavaHeapHistogram", false);

        collectJFR = getConfigBoolean("CollectJFR", false);
        jfrDurationSeconds = getConfigInteger("JFRDurationSeconds", 300);
        unlockCommercialFeatures = getConfigBoolean("UnlockCommercialFeatures", true);

        // Get Taldadex PID from config or auto-detect
        taldadexPID = getConfigInteger("TaldadexServerPID", null);
        // An explicit TaldadexServerPID setting wins; auto-detection runs only when that key is
        // unset.
        if (taldadexPID == null) {
            taldadexPID = PIDDetector.findTaldadexServerPID();
        }

        // Enabled if any JVM collection is enabled
        return collectThreadDumps || collectJavaHeapInfo || collectJavaHeapHistogram || collectJFR;
    }

    @Override
    protected void performAdditionalValidation(List<String> issues) {
        // Check if PID detection succeeded
        if (taldadexPID == null) {
            // Returns early because the process check and the tool checks all need a PID, so they
            // are skipped.
            issues.add("Could not determine Taldadex server PID");
            return;
        }

        // Verify process exists
        if (!PIDDetector.processExists(taldadexPID)) {
            // No return here, so a missing process is reported alongside any missing tools.
            issues.add("Process with PID " + taldadexPID + " does not exist");
        }

        // Check for required JDK tools
        if (collectThreadDumps) {
            // A tool is counted as present only when "which" succeeds within 5 seconds; failure
            // adds an issue but does not stop the other checks.
            CommandResult result = executeCommand("which jstack", 5);
            if (!result.isSuccess()) {
                issues.add("jstack command not found in PATH");
            }
        }

        // jcmd serves both heap info and JFR (unlock and start), so a single check covers both
        // steps.
        if (collectJavaHeapInfo || collectJFR) {
            CommandResult result = executeCommand("which jcmd", 5);
            if (!result.isSuccess()) {
                issues.add("jcmd command not found in PATH");
            }
        }

        if (collectJavaHeapHistogram) {
            CommandResult result = executeCommand("which jmap", 5);
            if (!result.isSuccess()) {
                issues.add("jmap command not found in PATH");
            }
        }
    }

    @Override
    public CollectionResult collect(Path outputDir) throws Exception {
        // The duration measured from here includes every sleep, so with JFR enabled it is at least
        // the recording length plus 5 seconds.
        long startTime = System.currentTimeMillis();
        CollectionResult.Builder resultBuilder = new CollectionResult.Builder(getName());

        logger.debug("Starting JVM collection for PID: {}", taldadexPID);
        resultBuilder.addMetadata("pid", taldadexPID);

        // Collect thread dumps
        if (collectThreadDumps) {
            // A thrown exception, such as an interrupted sleep between dumps, ends this step only
            // and is recorded as an error.
            try {
                collectThreadDumpsInternal(outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect thread dumps", e);
                resultBuilder.addError("Thread dump collection failed: " + e.getMessage());
            }
        }

        // Collect Java heap info
        if (collectJavaHeapInfo) {
            try {
                collectJavaHeapInfoInternal(outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect Java heap info", e);
                resultBuilder.addError("Java heap info collection failed: " + e.getMessage());
            }
        }

        // Collect Java heap histogram
        if (collectJavaHeapHistogram) {
            try {
                collectJavaHeapHistogramInternal(outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect Java heap histogram", e);
                resultBuilder.addError("Java heap histogram collection failed: " + e.getMessage());
            }
        }

        // Collect JFR
        if (collectJFR) {
            try {
                collectJFRInternal(outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect JFR", e);
                resultBuilder.addError("JFR collection failed: " + e.getMessage());
            }
        }

        long duration = System.currentTimeMillis() - startTime;
        resultBuilder.duration(duration);

        return resultBuilder.build();
    }

    /**
     * Collect thread dumps using jstack.
     */
    private void collectThreadDumpsInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting {} thread dumps with {} second intervals",
            threadDumpCount, threadDumpIntervalSeconds);

        // Create thread-dumps subdirectory
        Path threadDumpsDir = outputDir.resolve("thread-dumps");
        // The directory is created before the loop, so a count of 0 or less leaves it empty and
        // collects no dumps.
        Files.createDirectories(threadDumpsDir);

        for (int i = 1; i <= threadDumpCount; i++) {
            String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
            // The 1-based index is zero-padded to three digits; the second dump, for example, ends
            // in "-002.txt".
            String filename = String.format("jstack-%s-%03d.txt", timestamp, i);
            Path outputFile = threadDumpsDir.resolve(filename);

            // The trailing space keeps the PID separate from the flag, giving "jstack -l 1234" or,
            // without locks, "jstack 1234".
            String lockFlag = threadDumpIncludeLocks ? "-l " : "";
            // Output reaches the file only through the "> path" redirection inside the command
            // string.
            String command = String.format("jstack %s%d > %s", lockFlag, taldadexPID, outputFile.toString());

            logger.debug("Collecting thread dump {}/{}: {}", i, threadDumpCount, filename);
            CommandResult result = executeCommand(command, 30);

            if (result.isSuccess()) {
                // Only the bare file name is recorded, not the thread-dumps/ subdirectory it sits
                // in.
                resultBuilder.addFile(filename);
                logger.debug("Thread dump {} collected successfully", i);
            } else {
                // A failed dump is only a warning, and the loop goes on to the remaining dumps.
                resultBuilder.addWarning("Thread dump " + i + " failed: " + result.getErrorsAsString());
            }

            // Wait between thread dumps (except for the last one)
            if (i < threadDumpCount) {
                // The 1000L literal makes the product a long; 10 seconds gives 10000 ms.
                Thread.sleep(threadDumpIntervalSeconds * 1000L);
            }
        }
    }

    /**
     * Collect Java heap info using jcmd GC.heap_info.
     */
    private void collectJavaHeapInfoInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting Java heap info using jcmd GC.heap_info");

        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        String filename = String.format("java-heap-info-%s.txt", timestamp);
        Path outputFile = outputDir.resolve(filename);

        // Unlike thread dumps, this file goes straight into outputDir.
        String command = String.format("jcmd %d GC.heap_info > %s", taldadexPID, outputFile.toString());

        logger.debug("Executing jcmd GC.heap_info command...");
        CommandResult result = executeCommand(command, 30);

        if (result.isSuccess()) {
            resultBuilder.addFile(filename);
            logger.debug("Java heap info collected successfully: {}", filename);
        } else {
            // A non-success result is an error here, not a warning as with a single thread dump.
            resultBuilder.addError("Java heap info failed: " + result.getErrorsAsString());
        }
    }

    /**
     * Collect Java heap histogram using jmap -histo:live.
     */
    private void collectJavaHeapHistogramInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting Java heap histogram using jmap -histo:live");

        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        String filename = String.format("java-heap-histogram-%s.txt", timestamp);
        Path outputFile = outputDir.resolve(filename);

        // -histo:live counts only reachable objects, which makes jmap run a full garbage
        // collection first; the 120-second timeout allows for this.
        String command = String.format("jmap -histo:live %d > %s", taldadexPID, outputFile.toString());

        logger.debug("Executing jmap -histo:live command (this may take a minute)...");
        CommandResult result = executeCommand(command, 120);

        if (result.isSuccess()) {
            resultBuilder.addFile(filename);
            logger.debug("Java heap histogram collected successfully: {}", filename);
        } else {
            resultBuilder.addError("Java heap histogram failed: " + result.getErrorsAsString());
        }
    }

    /**
     * Collect Java Flight Recorder data.
     */
    private void collectJFRInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting JFR for {} seconds", jfrDurationSeconds);

        // Unlock commercial features if enabled
        if (unlockCommercialFeatures) {
            String unlockCommand = String.format("jcmd %d VM.unlock_commercial_features", taldadexPID);
            logger.debug("Unlocking commercial features...");
            CommandResult unlockResult = executeCommand(unlockCommand, 10);
            // A failed unlock is only logged; the recording is still attempted.
            if (!unlockResult.isSuccess()) {
                logger.debug("Failed to unlock commercial features (may not be needed): {}",
                    unlockResult.getErrorsAsString());
            }
        }

        // Start JFR recording
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        // The name carries only the date, with no time of day, unlike the other files from this
        // collector.
        String filename = String.format("taldadex-%s.jfr", timestamp);
        Path outputFile = outputDir.resolve(filename);

        String command = String.format("jcmd %d JFR.start duration=%ds filename=%s",
            taldadexPID, jfrDurationSeconds, outputFile.toString());

        logger.debug("Starting JFR recording...");
        // The 10-second timeout covers only starting the recording. The target JVM records for the
        // set duration and then writes the file itself.
        CommandResult result = executeCommand(command, 10);

        if (result.isSuccess()) {
            // The sleep below is duration plus 5 seconds; the 300-second default gives 305000 ms.
            logger.debug("JFR recording started, waiting {} seconds for completion...", jfrDurationSeconds);

            // Wait for JFR recording to complete
            Thread.sleep((jfrDurationSeconds + 5) * 1000L); // Add 5 second buffer

            // Verify file was created
            if (Files.exists(outputFile)) {
                // The size is read only after the existence check has passed, and it is stored as
                // jfrSizeBytes metadata.
                long fileSize = Files.size(outputFile);
                resultBuilder.addFile(filename);
                resultBuilder.addMetadata("jfrSizeBytes", fileSize);
                logger.debug("JFR recording completed: {} ({} bytes)", filename, fileSize);
            } else {
                // A missing file after the wait is a warning, whereas a failed start is an error.
                resultBuilder.addWarning("JFR file not found after recording: " + filename);
            }
        } else {
            resultBuilder.addError("JFR start failed: " + result.getErrorsAsString());
        }
    }
}
