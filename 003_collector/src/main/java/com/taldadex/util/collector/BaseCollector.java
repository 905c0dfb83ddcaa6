package com.taldadex.util.collector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class of the collectors: keeps the configuration, decides whether the collector is enabled,
 * gathers validation issues and runs shell commands.
 */
public abstract class BaseCollector implements Collector {

    protected final Logger logger = LogManager.getLogger(getClass());

    private Map<String, Object> config;
    private boolean enabled;

    @Override
    public void initialize(Map<String, Object> config) throws Exception {
        this.config = config;
        this.enabled = determineEnabled();
    }

    /**
     * Reads this collector's settings from the configuration and says whether it should run.
     */
    protected abstract boolean determineEnabled();

    /**
     * Adds this collector's own precondition issues to the list.
     */
    protected abstract void performAdditionalValidation(List<String> issues);

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public ValidationResult validate() {
        List<String> issues = new ArrayList<>();
        performAdditionalValidation(issues);
        return new ValidationResult(issues);
    }

    @Override
    public void cleanup() {
    }

    /**
     * The configured value, cast to its type as CollectorOrchestrator reads it, or the default
     * where the key is absent.
     */
    protected boolean getConfigBoolean(String key, boolean defaultValue) {
        Object value = config.get(key);
        return value != null ? (Boolean) value : defaultValue;
    }

    protected Integer getConfigInteger(String key, Integer defaultValue) {
        Object value = config.get(key);
        return value != null ? (Integer) value : defaultValue;
    }

    protected String getConfigString(String key, String defaultValue) {
        Object value = config.get(key);
        return value != null ? (String) value : defaultValue;
    }

    /**
     * Runs a command through sh -c, so redirections and command lists work, and ends it and its
     * children when it runs past the timeout.
     *
     * @param command the shell command line
     * @param timeoutSeconds how long the command may run
     * @return its exit code and error text
     */
    protected CommandResult executeCommand(String command, int timeoutSeconds) {
        File errorFile = null;
        try {
            errorFile = File.createTempFile("collector-err", ".txt");
            Process process = new ProcessBuilder("sh", "-c", command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(errorFile)
                .start();

            boolean finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!finished) {
                logger.debug("Command timed out after {} seconds: {}", timeoutSeconds, command);
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly().waitFor();
            }

            String errors = new String(Files.readAllBytes(errorFile.toPath()), StandardCharsets.UTF_8).trim();
            return new CommandResult(finished ? process.exitValue() : -1, errors, !finished);
        } catch (Exception e) {
            logger.debug("Failed to run command: {}", command, e);
            return new CommandResult(-1, e.toString(), false);
        } finally {
            if (errorFile != null) {
                errorFile.delete();
            }
        }
    }
}
