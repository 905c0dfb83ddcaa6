package com.taldadex.util.collector;

/**
 * Result of a shell command run by a collector: its exit code and error text, and
 * whether it was ended for running past its timeout.
 */
public class CommandResult {

    private final int exitCode;
    private final String errors;
    private final boolean timedOut;

    public CommandResult(int exitCode, String errors, boolean timedOut) {
        this.exitCode = exitCode;
        this.errors = errors;
        this.timedOut = timedOut;
    }

    public boolean isSuccess() {
        return exitCode == 0 && !timedOut;
    }

    /**
     * The command's error text, or that it timed out.
     */
    public String getErrorsAsString() {
        if (timedOut) {
            return "Command timed out" + (errors.isEmpty() ? "" : ": " + errors);
        }
        return errors.isEmpty() ? "exit code " + exitCode : errors;
    }
}
