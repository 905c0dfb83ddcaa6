/*
 * Runs the collector orchestrator once from the command line with a hand-built configuration map,
 * then prints where the output went. main only calls testOrchestrator and reports any exception
 * with its stack trace instead of letting it escape.
 */
package com.taldadex.util.collector;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple test program that runs the CollectorOrchestrator with a small
 * configuration.
 */
public class TestCollectors {

    public static void main(String[] args) {
        System.out.println("=== TaldadexScout Collector Test ===\n");

        try {
            // Test CollectorOrchestrator
            testOrchestrator();

        } catch (Exception e) {
            System.err.println("Test failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Test the collector orchestrator.
     */
    private static void testOrchestrator() throws Exception {
        System.out.println("--- Testing CollectorOrchestrator ---");

        // Create configuration
        Map<String, Object> config = new HashMap<>();
        // A relative path, so the output lands under the current working directory.
        config.put("OutputDirectory", "./test-output");

        // Thread dump config
        config.put("CollectThreadDumps", true);
        config.put("ThreadDumpCount", 2);
        config.put("ThreadDumpIntervalSeconds", 3);
        config.put("ThreadDumpIncludeLocks", true);

        // Heap dump config (disabled)
        config.put("CollectHeapDump", false);

        // JFR config (disabled)
        config.put("CollectJFR", false);

        // System config
        config.put("CollectTopOutput", true);
        // One top sample means SystemCollector never sleeps between samples.
        config.put("TopSampleCount", 1);
        config.put("CollectProcessInfo", true);
        config.put("CollectDiskSpace", true);
        // Turns off the netstat output while the other system sections stay on.
        config.put("CollectNetworkStats", false);
        config.put("CollectSystemInfo", true);

        // Disable other collectors
        config.put("CollectServerLog", false);
        config.put("CollectStartupProperties", false);
        config.put("CollectMonAll", false);
        config.put("CollectMonServer", false);

        // Create orchestrator and execute
        CollectorOrchestrator orchestrator = new CollectorOrchestrator(config);
        // Runs collection with this map; the output directory is read back afterwards for the
        // final message.
        orchestrator.execute();

        System.out.println("\n=== Test completed ===");
        System.out.println("Check output in: " + orchestrator.getOutputDirectory());
    }
}
