package com.taldadex.util.collector;

import java.util.List;

/**
 * Result of a collector's validation: the issues found, none when the collector can run.
 */
public class ValidationResult {

    private final List<String> issues;

    public ValidationResult(List<String> issues) {
        this.issues = issues;
    }

    public boolean isValid() {
        return issues.isEmpty();
    }

    public List<String> getIssues() {
        return issues;
    }
}
