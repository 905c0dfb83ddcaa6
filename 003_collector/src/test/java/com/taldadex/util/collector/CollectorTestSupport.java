package com.taldadex.util.collector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Lays out the server install folder that the collector runs in (the tests' working directory),
 * and runs CollectorOrchestrator as TestCollectors does.
 */
final class CollectorTestSupport {

    /**
     * The flags that enable TaldadexAPICollector by default.
     */
    static final String[] API_FLAGS = {"CollectMonAll", "CollectMonServer", "CollectStatusApplication",
        "CollectListTypes", "CollectListComponents", "CollectStatusNodes", "CollectTQLFiles"};

    private CollectorTestSupport() {
    }

    /**
     * Leaves empty logs/ and conf/ folders in the working directory.
     */
    static void layInstallFolder() throws IOException {
        for (String folder : new String[] {"logs", "conf"}) {
            deleteTree(Paths.get(folder));
            Files.createDirectories(Paths.get(folder));
        }
    }

    static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * A configuration that writes under the folder, copies the archive to its uploaded/ and
     * leaves TaldadexAPICollector disabled.
     */
    static Map<String, Object> config(Path folder) {
        Map<String, Object> config = new HashMap<>();
        config.put("OutputDirectory", folder.resolve("out").toString());
        config.put("UploadDirectory", folder.resolve("uploaded").toString());
        for (String flag : API_FLAGS) {
            config.put(flag, false);
        }
        return config;
    }

    /**
     * A callback that records each milestone, followed by its collector's name where it has one.
     */
    static CollectionMilestoneCallback recorder(List<String> milestones) {
        return (milestone, collectorName, message, details) ->
            milestones.add(collectorName == null ? milestone : milestone + " " + collectorName);
    }

    /**
     * Runs a collection and returns its collection directory.
     */
    static Path run(Map<String, Object> config, CollectionMilestoneCallback callback) throws Exception {
        CollectorOrchestrator orchestrator = new CollectorOrchestrator(config, callback);
        orchestrator.execute();
        return orchestrator.getOutputDirectory();
    }

    static Path run(Map<String, Object> config) throws Exception {
        return run(config, null);
    }

    /**
     * The names of the entries of a folder, sorted.
     */
    static List<String> names(Path folder) throws IOException {
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /**
     * The one entry of the folder whose name starts with the prefix.
     */
    static Path file(Path folder, String prefix) throws IOException {
        List<String> found = names(folder).stream().filter(n -> n.startsWith(prefix)).collect(Collectors.toList());
        if (found.size() != 1) {
            throw new AssertionError("Expected one " + prefix + "* in " + folder + ", found " + found);
        }
        return folder.resolve(found.get(0));
    }

    /**
     * A collector's part of summary.txt, from its "Collector:" line to the blank line after it.
     */
    static String summaryOf(Path collectionDir, String collectorName) throws IOException {
        String summary = Files.readString(collectionDir.resolve("summary.txt"));
        int start = summary.indexOf("Collector: " + collectorName + "\n");
        if (start < 0) {
            throw new AssertionError(collectorName + " not in summary:\n" + summary);
        }
        int end = summary.indexOf("\n\n", start);
        return summary.substring(start, end);
    }

    /**
     * Waits until something listens on the local port.
     */
    static void awaitPort(int port, Process process) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("Process ended with exit code " + process.exitValue());
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Nothing listens on port " + port);
    }
}
