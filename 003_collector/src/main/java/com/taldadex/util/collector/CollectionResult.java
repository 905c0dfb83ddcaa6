/*
 * Holds the outcome of one collector's run, put together through the nested Builder as the
 * collector goes along. The builder adds files, errors, warnings and metadata to mutable
 * collections, and build copies each into an unmodifiable view, so later builder calls do not
 * change a result already built. Success depends only on the error list, and the total size is
 * summed from metadata entries whose keys end in SizeBytes.
 */
package com.taldadex.util.collector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one collector collected: the files it wrote, its metadata, warnings, errors and duration.
 */
public class CollectionResult {

    private final String collectorName;
    private final long durationMs;
    private final List<String> filesCollected;
    private final List<String> errors;
    private final List<String> warnings;
    private final Map<String, Object> metadata;

    private CollectionResult(Builder builder) {
        this.collectorName = builder.collectorName;
        this.durationMs = builder.durationMs;
        // Copied before wrapping; without the copy, files added to the builder after build would
        // show through this view.
        this.filesCollected = Collections.unmodifiableList(new ArrayList<>(builder.filesCollected));
        this.errors = Collections.unmodifiableList(new ArrayList<>(builder.errors));
        this.warnings = Collections.unmodifiableList(new ArrayList<>(builder.warnings));
        // LinkedHashMap keeps the metadata in the order the collector added it.
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(builder.metadata));
    }

    public String getCollectorName() {
        return collectorName;
    }

    /**
     * A collector succeeds when it recorded no error; warnings do not count.
     */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public long getDurationMs() {
        return durationMs;
    }

    public List<String> getFilesCollected() {
        return filesCollected;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Collectors record the size of each file they write as a metadata entry whose key ends in
     * SizeBytes; this is the sum of those entries.
     */
    public long getTotalSizeBytes() {
        long total = 0;
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            // Entries under other keys, or with non-numeric values, are skipped; for example
            // {"logSizeBytes": 10, "logPath": "x", "confSizeBytes": 5} gives 15.
            if (entry.getKey().endsWith("SizeBytes") && entry.getValue() instanceof Number) {
                // longValue drops any fractional part of a non-integer Number.
                total += ((Number) entry.getValue()).longValue();
            }
        }
        return total;
    }

    /**
     * Builds a CollectionResult as a collector goes along.
     */
    public static class Builder {
        private final String collectorName;
        /**
         * Stays 0 when duration is never called.
         */
        private long durationMs;
        private final List<String> filesCollected = new ArrayList<>();
        private final List<String> errors = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();
        private final Map<String, Object> metadata = new LinkedHashMap<>();

        public Builder(String collectorName) {
            this.collectorName = collectorName;
        }

        public Builder addFile(String file) {
            filesCollected.add(file);
            return this;
        }

        public Builder addMetadata(String key, Object value) {
            // A second put with the same key replaces the earlier value and keeps its first
            // position in the order.
            metadata.put(key, value);
            return this;
        }

        public Builder addWarning(String warning) {
            warnings.add(warning);
            return this;
        }

        public Builder addError(String error) {
            errors.add(error);
            return this;
        }

        public Builder duration(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        /**
         * The builder can be built more than once; each result is a separate snapshot of what was
         * added so far.
         */
        public CollectionResult build() {
            return new CollectionResult(this);
        }
    }
}
