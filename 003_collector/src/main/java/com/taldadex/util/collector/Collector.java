package com.taldadex.util.collector;

import java.nio.file.Path;
import java.util.Map;

/**
 * Interface for all data collectors.
 *
 * Each collector is responsible for collecting a specific type of support data
 * (JVM metrics, system info, log files, REST API data, etc.)
 */
public interface Collector {

    /**
     * Initialize the collector with configuration.
     *
     * @param config Configuration map
     * @throws Exception if initialization fails
     */
    void initialize(Map<String, Object> config) throws Exception;

    /**
     * Execute the data collection.
     *
     * @param outputDir The subdirectory where this collector should write its data
     * @return CollectionResult with details about what was collected
     * @throws Exception if collection fails critically
     */
    CollectionResult collect(Path outputDir) throws Exception;

    /**
     * Get the name of this collector for logging and result tracking.
     *
     * @return Collector name (e.g., "JVMCollector", "SystemCollector")
     */
    String getName();

    /**
     * Check if this collector is enabled based on configuration.
     *
     * @return true if this collector should run, false otherwise
     */
    boolean isEnabled();

    /**
     * Validate that preconditions for this collector are met.
     *
     * @return ValidationResult indicating if the collector can run
     */
    ValidationResult validate();

    /**
     * Clean up any resources used by this collector.
     * Called after collection completes.
     */
    void cleanup();
}
