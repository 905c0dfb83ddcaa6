package com.taldadex.util.collector;

import java.util.Map;

/**
 * Callback interface for emitting structured progress events during collection.
 */
public interface CollectionMilestoneCallback {
    /**
     * Called when a collection milestone is reached.
     *
     * @param milestone The milestone identifier (e.g., "COLLECTION_STARTED", "COLLECTOR_COMPLETED")
     * @param collectorName The name of the collector (null for non-collector milestones)
     * @param message Human-readable message describing the milestone
     * @param details Additional structured data (e.g., file counts, durations, sizes)
     */
    void onMilestone(String milestone, String collectorName, String message, Map<String, Object> details);
}
