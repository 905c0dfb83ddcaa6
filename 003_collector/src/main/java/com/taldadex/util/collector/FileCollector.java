/*
 * Copies log and configuration files from the logs and conf directories, resolved against the
 * process working directory, into this collector's output directory. determineEnabled reads three
 * config flags that later steer both validation and collection. Validation reports missing source
 * directories, and collect runs up to three independent copy steps, each recording copied file
 * names and sizes in the result builder. A missing file becomes a warning, while an exception in
 * one step becomes an error and the other steps still run.
 */
package com.taldadex.util.collector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Collects file-based logs and configuration files.
 * Collects entire server log file, clidebug log file, and startUp.properties.
 * Uses relative paths from where the tool runs.
 */
public class FileCollector extends BaseCollector {

    /**
     * These flags are assigned only in determineEnabled; until it runs they hold Java's default
     * false, so validation and collect would do nothing.
     */
    private boolean collectServerLog;
    private boolean collectCliDebugLog;
    private boolean collectStartupProperties;

    @Override
    public String getName() {
        return "FileCollector";
    }

    @Override
    protected boolean determineEnabled() {
        // Server log and startup properties are collected by default
        collectServerLog = getConfigBoolean("CollectServerLog", true);
        // The collector counts as enabled when any flag is true, so with the defaults it is on
        // even though the clidebug log is off.
        collectCliDebugLog = getConfigBoolean("CollectCliDebugLog", false); // Disabled by default
        collectStartupProperties = getConfigBoolean("CollectStartupProperties", true);

        return collectServerLog || collectCliDebugLog || collectStartupProperties;
    }

    @Override
    protected void performAdditionalValidation(List<String> issues) {
        // Report missing directories as issues
        // Use relative paths from where tool is run
        if (collectServerLog || collectCliDebugLog) {
            // One check serves both log flags because both logs are read from this directory;
            // relative paths resolve against the working directory, and the absolute path in the
            // message shows where it looked.
            Path logsDir = Paths.get("logs");
            if (!Files.exists(logsDir)) {
                issues.add("Logs directory does not exist: " + logsDir.toAbsolutePath());
            }
        }

        if (collectStartupProperties) {
            Path confDir = Paths.get("conf");
            if (!Files.exists(confDir)) {
                issues.add("Config directory does not exist: " + confDir.toAbsolutePath());
            }
        }
    }

    @Override
    public CollectionResult collect(Path outputDir) throws Exception {
        long startTime = System.currentTimeMillis();
        CollectionResult.Builder resultBuilder = new CollectionResult.Builder(getName());

        logger.debug("Starting file collection using relative paths from current directory");
        // Records the absolute working directory, so the summary shows where the relative logs and
        // conf paths were resolved.
        resultBuilder.addMetadata("workingDirectory", Paths.get(".").toAbsolutePath().toString());

        // Output subdirectories for logs and config files
        Path logsOutputDir = outputDir.resolve("logs");
        // The server, agent and clidebug logs share logsOutputDir; Files.copy needs these
        // subdirectories to exist already, and nothing in this class creates them.
        Path configOutputDir = outputDir.resolve("config");

        // Collect server log (complete file)
        if (collectServerLog) {
            // A missing file is recorded as a warning inside each step, while an exception thrown
            // here becomes an error and does not stop the steps after it.
            try {
                collectServerLogInternal(logsOutputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect server log", e);
                resultBuilder.addError("Server log collection failed: " + e.getMessage());
            }
        }

        // Collect clidebug log (complete file)
        if (collectCliDebugLog) {
            try {
                collectCliDebugLogInternal(logsOutputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect clidebug log", e);
                resultBuilder.addError("Clidebug log collection failed: " + e.getMessage());
            }
        }

        // Collect startUp.properties
        if (collectStartupProperties) {
            try {
                collectStartupPropertiesInternal(configOutputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect startup properties", e);
                resultBuilder.addError("Startup properties collection failed: " + e.getMessage());
            }
        }

        // The duration spans all three steps together.
        long duration = System.currentTimeMillis() - startTime;
        resultBuilder.duration(duration);

        return resultBuilder.build();
    }

    /**
     * Collect the entire server log file.
     */
    private void collectServerLogInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting server log");

        Path logsDir = Paths.get("logs");
        if (!Files.exists(logsDir)) {
            // This returns before the agent log check, so taldadex.agent.log is also skipped when
            // there is no logs directory.
            resultBuilder.addWarning("Logs directory not found: " + logsDir.toAbsolutePath());
            return;
        }

        // Try to find server log (taldadex.server.log or taldadex.log)
        Path serverLog = logsDir.resolve("taldadex.server.log");
        // taldadex.log is tried only when taldadex.server.log is absent, so when both exist only
        // taldadex.server.log is copied.
        if (!Files.exists(serverLog)) {
            logger.debug("taldadex.server.log not found, trying taldadex.log");
            serverLog = logsDir.resolve("taldadex.log");
        }

        if (!Files.exists(serverLog)) {
            resultBuilder.addWarning("Server log not found in logs directory (tried taldadex.server.log and taldadex.log)");
        } else {
            String logFileName = serverLog.getFileName().toString();
            // The destination keeps the source file name, so the result shows which variant was
            // found; REPLACE_EXISTING overwrites a file left by an earlier copy.
            Path destFile = outputDir.resolve(logFileName);
            logger.debug("Copying entire server log");
            Files.copy(serverLog, destFile, StandardCopyOption.REPLACE_EXISTING);

            // The size is read from the copied file, and it is the value stored in the result
            // metadata.
            long fileSize = Files.size(destFile);
            resultBuilder.addFile(logFileName);
            resultBuilder.addMetadata("serverLogSizeBytes", fileSize);

            logger.debug("Server log copied successfully: {} bytes", fileSize);
        }

        // Also collect taldadex.agent.log if it exists
        Path agentLog = logsDir.resolve("taldadex.agent.log");
        // The agent log is checked even when no server log was found; if it is absent, that is
        // only logged, with no warning added.
        if (Files.exists(agentLog)) {
            logger.debug("Collecting taldadex.agent.log");
            Path destAgentLog = outputDir.resolve("taldadex.agent.log");
            Files.copy(agentLog, destAgentLog, StandardCopyOption.REPLACE_EXISTING);

            long agentLogSize = Files.size(destAgentLog);
            resultBuilder.addFile("taldadex.agent.log");
            resultBuilder.addMetadata("agentLogSizeBytes", agentLogSize);

            logger.debug("Agent log copied successfully: {} bytes", agentLogSize);
        } else {
            logger.debug("taldadex.agent.log not found, skipping");
        }
    }

    /**
     * Collect the entire clidebug log file.
     */
    private void collectCliDebugLogInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting clidebug log");

        Path logsDir = Paths.get("logs");
        // Unlike the server log step, nothing follows these early returns, so a missing directory
        // or file just adds one warning.
        if (!Files.exists(logsDir)) {
            resultBuilder.addWarning("Logs directory not found: " + logsDir.toAbsolutePath());
            return;
        }

        Path cliDebugLog = logsDir.resolve("taldadex.server.clidebug.log");
        if (!Files.exists(cliDebugLog)) {
            resultBuilder.addWarning("Clidebug log not found: " + cliDebugLog.toAbsolutePath());
            return;
        }

        Path destFile = outputDir.resolve("taldadex.server.clidebug.log");
        logger.debug("Copying entire clidebug log");
        Files.copy(cliDebugLog, destFile, StandardCopyOption.REPLACE_EXISTING);

        long fileSize = Files.size(destFile);
        resultBuilder.addFile("taldadex.server.clidebug.log");
        resultBuilder.addMetadata("cliDebugLogSizeBytes", fileSize);

        logger.debug("Clidebug log copied successfully: {} bytes", fileSize);
    }

    /**
     * Collect startUp.properties and agent.conf from conf directory.
     */
    private void collectStartupPropertiesInternal(Path outputDir, CollectionResult.Builder resultBuilder) throws Exception {
        logger.debug("Collecting startUp.properties");

        // The mixed-case name is tried first and the lowercase one only as a fallback; the warning
        // names only startUp.properties even though both names were tried.
        Path startupProps = Paths.get("conf/startUp.properties");
        if (!Files.exists(startupProps)) {
            // Also try lowercase variant
            logger.debug("startUp.properties not found, trying startup.properties");
            startupProps = Paths.get("conf/startup.properties");
        }

        if (!Files.exists(startupProps)) {
            resultBuilder.addWarning("startUp.properties not found in conf directory");
        } else {
            String fileName = startupProps.getFileName().toString();
            Path destFile = outputDir.resolve(fileName);
            Files.copy(startupProps, destFile, StandardCopyOption.REPLACE_EXISTING);

            long fileSize = Files.size(destFile);
            resultBuilder.addFile(fileName);
            resultBuilder.addMetadata("startupPropertiesSizeBytes", fileSize);

            logger.debug("{} copied successfully: {} bytes", fileName, fileSize);
        }

        // Also collect agent.conf if it exists
        Path agentConf = Paths.get("conf/agent.conf");
        // agent.conf is collected whether or not a startup properties file was found; if it is
        // absent, that is only logged, with no warning added.
        if (Files.exists(agentConf)) {
            logger.debug("Collecting agent.conf");
            Path destAgentConf = outputDir.resolve("agent.conf");
            Files.copy(agentConf, destAgentConf, StandardCopyOption.REPLACE_EXISTING);

            long agentConfSize = Files.size(destAgentConf);
            resultBuilder.addFile("agent.conf");
            resultBuilder.addMetadata("agentConfSizeBytes", agentConfSize);

            logger.debug("agent.conf copied successfully: {} bytes", agentConfSize);
        } else {
            logger.debug("agent.conf not found, skipping");
        }
    }
}
