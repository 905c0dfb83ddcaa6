/*
 * Gathers host diagnostics by running shell commands whose output is redirected into named text
 * files in the given output directory, and records each file, warning and error in a
 * CollectionResult. determineEnabled reads the per-section options and must run before collect,
 * since collect only consults the fields it sets. collect runs top samples, the process list, disk
 * usage, network connections and host information as each option allows, then always lists the
 * modules/ and lib/ directories. Each section sits in its own try/catch so one failure does not
 * stop the rest. A section records its file only when the command reports success and the file
 * exists; otherwise it adds an error or a warning, depending on the section.
 */
package com.taldadex.util.collector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Collects system-level diagnostic information including:
 * - Top output (process and memory usage)
 * - Process information
 * - Disk space usage
 * - Network statistics
 * - System information
 * - Taldadex directory listings
 */
public class SystemCollector extends BaseCollector {

    /**
     * Gives each top sample file a month-day-year-hour:minute:second stamp, taken when that sample
     * starts.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("MM-dd-yyyy-HH:mm:ss");

    // Configuration options
    private boolean collectTopOutput;
    /**
     * Number of top runs, read with a default of 1; zero or a negative value makes the sampling
     * loop run no times.
     */
    private int topSampleCount;
    private boolean collectProcessInfo;
    private boolean collectDiskSpace;
    private boolean collectNetworkStats;
    private boolean collectSystemInfo;

    // Auto-detected PID
    private Integer taldadexPID;

    @Override
    public String getName() {
        return "SystemCollector";
    }

    @Override
    protected boolean determineEnabled() {
        // Get configuration options
        collectTopOutput = getConfigBoolean("CollectTopOutput", true);
        topSampleCount = getConfigInteger("TopSampleCount", 1);
        collectProcessInfo = getConfigBoolean("CollectProcessInfo", true);
        collectDiskSpace = getConfigBoolean("CollectDiskSpace", true);
        collectNetworkStats = getConfigBoolean("CollectNetworkStats", true);
        collectSystemInfo = getConfigBoolean("CollectSystemInfo", true);

        // Auto-detect PID
        taldadexPID = PIDDetector.findTaldadexServerPID();

        // Always enabled: the Taldadex directory listing runs even when every option is off
        if (!collectTopOutput && !collectProcessInfo && !collectDiskSpace &&
                !collectNetworkStats && !collectSystemInfo) {
        }
        return true;
    }

    @Override
    protected void performAdditionalValidation(List<String> issues) {
        // Top output doesn't require PID (it's a system-wide metric)
    }

    @Override
    public CollectionResult collect(Path outputDir) throws Exception {
        long startTime = System.currentTimeMillis();
        CollectionResult.Builder resultBuilder = new CollectionResult.Builder(getName());

        logger.debug("Starting system collection");

        // Collect top output
        if (collectTopOutput) {
            try {
                collectTopOutputInternal(outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect top output", e);
                resultBuilder.addError("Top collection failed: " + e.getMessage());
            }
        }

        // Collect process info
        if (collectProcessInfo) {
            try {
                collectProcessInfoInternal(outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect process info", e);
                resultBuilder.addError("Process info collection failed: " + e.getMessage());
            }
        }

        // Collect disk space
        if (collectDiskSpace) {
            try {
                collectDiskSpaceInternal(outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect disk space", e);
                resultBuilder.addError("Disk space collection failed: " + e.getMessage());
            }
        }

        // Collect network stats
        if (collectNetworkStats) {
            try {
                collectNetworkStatsInternal(outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect network stats", e);
                resultBuilder.addError("Network stats collection failed: " + e.getMessage());
            }
        }

        // Collect system info
        if (collectSystemInfo) {
            try {
                collectSystemInfoInternal(outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect system info", e);
                resultBuilder.addError("System info collection failed: " + e.getMessage());
            }
        }

        // Collect Taldadex directories
        try {
            collectTaldadexDirectoriesInternal(outputDir, resultBuilder);
        } catch (Exception e) {
            logger.debug("Failed to collect Taldadex directories", e);
            resultBuilder.addError("Taldadex directories collection failed: " + e.getMessage());
        }

        long duration = System.currentTimeMillis() - startTime;
        resultBuilder.duration(duration);

        return resultBuilder.build();
    }

    /**
     * Collects top output samples.
     */
    private void collectTopOutputInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting {} top samples", topSampleCount);

        // Detect OS to adjust top command
        String osName = System.getProperty("os.name").toLowerCase();
        // Checked once for all samples; any OS name matching neither mac nor darwin gets the
        // Linux-style flags.
        boolean isMac = osName.contains("mac") || osName.contains("darwin");

        for (int i = 1; i <= topSampleCount; i++) {
            String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
            // The three-digit index, for example "-001" then "-002", keeps names distinct even
            // when two samples fall in the same second.
            String filename = String.format("top-%s-%03d.txt", timestamp, i);
            Path outputFile = outputDir.resolve(filename);

            // Build top command based on OS
            StringBuilder command = new StringBuilder();
            command.append("top ");
            if (isMac) {
                // On macOS, -l 1 takes a single logging sample and -n 20 limits it to twenty
                // processes; the -b -n 1 below is one batch-mode iteration, which is what allows
                // redirecting to a file.
                command.append("-l 1 -n 20");
            } else {
                command.append("-b -n 1");
            }
            // Output reaches the file through shell redirection, so the command text has to be run
            // by a shell.
            command.append(" > ").append(outputFile.toString());

            // Execute top
            logger.debug("Collecting top sample {}/{}", i, topSampleCount);
            CommandResult result = executeCommand(command.toString(), 30);

            // Both conditions are required: the command's success flag and the file actually
            // existing.
            if (result.isSuccess() && Files.exists(outputFile)) {
                resultBuilder.addFile(filename);
                logger.debug("Top sample {} collected successfully", i);
            } else {
                // A failed sample is only a warning, and the loop goes on to the next sample.
                resultBuilder.addWarning("Top sample " + i + " failed: " + result.getErrorsAsString());
            }

            // Sleep between samples (except last one)
            if (i < topSampleCount && topSampleCount > 1) {
                Thread.sleep(2000); // 2 seconds between samples
            }
        }
    }

    /**
     * Collects process information.
     */
    private void collectProcessInfoInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting process information");

        String filename = "process-info.txt";
        Path outputFile = outputDir.resolve(filename);

        // ps aux works on all Unix-like systems
        String command = "ps aux > " + outputFile.toString();

        CommandResult result = executeCommand(command, 30);

        if (result.isSuccess() && Files.exists(outputFile)) {
            resultBuilder.addFile(filename);
            logger.debug("Process info collected successfully");
        } else {
            // Unlike the top, network, system info and directory sections, a failed process
            // listing is recorded as an error.
            resultBuilder.addError("Process info collection failed: " + result.getErrorsAsString());
        }
    }

    /**
     * Collects disk space information.
     */
    private void collectDiskSpaceInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting disk space information");

        String filename = "disk-space.txt";
        Path outputFile = outputDir.resolve(filename);

        // df -h shows human-readable disk usage
        String command = "df -h > " + outputFile.toString();

        CommandResult result = executeCommand(command, 30);

        if (result.isSuccess() && Files.exists(outputFile)) {
            resultBuilder.addFile(filename);
            logger.debug("Disk space info collected successfully");
        } else {
            // Recorded as an error, like the process listing.
            resultBuilder.addError("Disk space collection failed: " + result.getErrorsAsString());
        }
    }

    /**
     * Collects network statistics.
     *
     * Failures are recorded as warnings rather than errors.
     */
    private void collectNetworkStatsInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting network statistics");

        String filename = "network-stats.txt";
        Path outputFile = outputDir.resolve(filename);

        // netstat -an shows network connections
        String command = "netstat -an > " + outputFile.toString();

        CommandResult result = executeCommand(command, 30);

        if (result.isSuccess() && Files.exists(outputFile)) {
            resultBuilder.addFile(filename);
            logger.debug("Network stats collected successfully");
        } else {
            // Log as warning, not error
            resultBuilder.addWarning("Network stats collection failed: " + result.getErrorsAsString());
        }
    }

    /**
     * Collects system information.
     */
    private void collectSystemInfoInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting system information");

        String filename = "system-info.txt";
        Path outputFile = outputDir.resolve(filename);

        // Detect OS
        String osName = System.getProperty("os.name").toLowerCase();
        boolean isMac = osName.contains("mac") || osName.contains("darwin");
        boolean isLinux = osName.contains("linux");

        // Build command that works on both Mac and Linux
        StringBuilder command = new StringBuilder();
        // The first echo uses > to truncate any earlier file and every later step uses >> to
        // append. The ; separators let each step run even if an earlier one fails, and each ||
        // echo 'N/A' appends a placeholder when its command fails.
        command.append("echo '=== System Information ===' > ").append(outputFile.toString()).append("; ");
        command.append("uname -a >> ").append(outputFile.toString()).append("; ");
        command.append("echo '' >> ").append(outputFile.toString()).append("; ");
        command.append("echo '=== CPU Information ===' >> ").append(outputFile.toString()).append("; ");

        // CPU information - differs by OS
        if (isMac) {
            // macOS: use sysctl
            command.append("sysctl -n machdep.cpu.brand_string >> ").append(outputFile.toString())
                   .append(" 2>/dev/null || echo 'N/A' >> ").append(outputFile.toString()).append("; ");
            // The core count is piped through awk to prefix "CPU Cores: "; the trailing || true
            // keeps this step from reporting failure when sysctl is unavailable.
            command.append("sysctl -n hw.ncpu 2>/dev/null | awk '{print \"CPU Cores: \" $1}' >> ").append(outputFile.toString())
                   .append(" 2>/dev/null || true; ");
        } else if (isLinux) {
            // Linux: use /proc/cpuinfo
            command.append("cat /proc/cpuinfo >> ").append(outputFile.toString())
                   .append(" 2>/dev/null || echo 'N/A' >> ").append(outputFile.toString()).append("; ");
        } else {
            // Any OS that is neither macOS nor Linux gets a plain N/A line for CPU, and likewise
            // for memory below.
            command.append("echo 'N/A' >> ").append(outputFile.toString()).append("; ");
        }

        command.append("echo '' >> ").append(outputFile.toString()).append("; ");
        command.append("echo '=== Memory Information ===' >> ").append(outputFile.toString()).append("; ");

        // Memory - differs by OS
        if (isMac) {
            // macOS: use sysctl and vm_stat
            command.append("sysctl hw.memsize | awk '{print \"Total Memory: \" $2/1024/1024/1024 \" GB\"}' >> ")
                   .append(outputFile.toString()).append(" 2>/dev/null || echo 'N/A' >> ")
                   .append(outputFile.toString()).append("; ");
            // The memsize line above converts bytes to gigabytes by dividing by 1024 three times,
            // so 17179869184 prints as 16 GB; vm_stat page statistics follow, and || true means a
            // failure adds no N/A line.
            command.append("vm_stat >> ").append(outputFile.toString()).append(" 2>/dev/null || true; ");
        } else if (isLinux) {
            // Linux: use free command
            command.append("free -h >> ").append(outputFile.toString()).append(" 2>/dev/null || echo 'N/A' >> ")
                   .append(outputFile.toString()).append("; ");
        } else {
            command.append("echo 'N/A' >> ").append(outputFile.toString()).append("; ");
        }

        command.append("echo '' >> ").append(outputFile.toString()).append("; ");
        command.append("echo '=== Uptime ===' >> ").append(outputFile.toString()).append("; ");
        // Uptime ends the report and has no fallback line.
        command.append("uptime >> ").append(outputFile.toString()).append(";");

        CommandResult result = executeCommand(command.toString(), 30);

        if (result.isSuccess() && Files.exists(outputFile)) {
            resultBuilder.addFile(filename);
            logger.debug("System info collected successfully");
        } else {
            // System info failures are warnings, the same as network stats.
            resultBuilder.addWarning("System info collection failed: " + result.getErrorsAsString());
        }
    }

    /**
     * Collects Taldadex directory listings (modules/ and lib/), relative to the
     * working directory, sorted by modification time.
     */
    private void collectTaldadexDirectoriesInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting Taldadex directory listings (modules/ and lib/)");

        String filename = "taldadex-directories.txt";
        Path outputFile = outputDir.resolve(filename);

        // Build command to list both directories
        StringBuilder command = new StringBuilder();
        command.append("echo '=== Taldadex Directory Listings ===' > ").append(outputFile.toString()).append("; ");
        command.append("echo '' >> ").append(outputFile.toString()).append("; ");

        // List modules directory
        command.append("echo '=== modules/ Directory ===' >> ").append(outputFile.toString()).append("; ");
        // -ltr lists the oldest entries first; stderr is discarded, and a missing or unreadable
        // directory appends a not-found line instead of the listing.
        command.append("ls -ltr modules/ >> ").append(outputFile.toString())
               .append(" 2>/dev/null || echo 'modules/ directory not found' >> ").append(outputFile.toString()).append("; ");

        command.append("echo '' >> ").append(outputFile.toString()).append("; ");

        // List lib directory
        command.append("echo '=== lib/ Directory ===' >> ").append(outputFile.toString()).append("; ");
        command.append("ls -ltr lib/ >> ").append(outputFile.toString())
               .append(" 2>/dev/null || echo 'lib/ directory not found' >> ").append(outputFile.toString()).append(";");

        CommandResult result = executeCommand(command.toString(), 30);

        if (result.isSuccess() && Files.exists(outputFile)) {
            resultBuilder.addFile(filename);
            logger.debug("Taldadex directories collected successfully");
        } else {
            // Directory listing failures are warnings, so they never count as errors in the
            // result.
            resultBuilder.addWarning("Taldadex directories collection failed: " + result.getErrorsAsString());
        }
    }
}
