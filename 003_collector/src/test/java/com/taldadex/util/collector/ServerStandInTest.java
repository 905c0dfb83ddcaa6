/*
 * Starts com.webaction.runtime.Server in a child JVM on port 9080 with the sample metadata file
 * and a fixed token, then runs the collector against it and checks what lands in the collection
 * folder. The child is shared by all tests and stopped after them, and each test lays out the
 * install folder first and writes under its own temporary folder. The API tests read the files
 * saved under taldadex-api and the collector's summary entry. The MDR test compares export.json
 * with the metadata file, and the JVM test checks that the collector picked this child's process
 * ID.
 */
package com.taldadex.util.collector;

import static com.taldadex.util.collector.CollectorTestSupport.API_FLAGS;
import static com.taldadex.util.collector.CollectorTestSupport.awaitPort;
import static com.taldadex.util.collector.CollectorTestSupport.config;
import static com.taldadex.util.collector.CollectorTestSupport.file;
import static com.taldadex.util.collector.CollectorTestSupport.layInstallFolder;
import static com.taldadex.util.collector.CollectorTestSupport.names;
import static com.taldadex.util.collector.CollectorTestSupport.run;
import static com.taldadex.util.collector.CollectorTestSupport.summaryOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that inspect a running server, against the server stand-in started as a child JVM
 * with the sample metadata: the API collection, the MDR export and the JVM collection.
 */
class ServerStandInTest {

    /**
     * Passed to the child as taldadex.token; the Server answers 401 to any other token, which the
     * wrong-token test relies on.
     */
    private static final String TOKEN = "test-token";

    private static Process server;

    @TempDir
    Path temp;

    @BeforeAll
    static void startServer() throws Exception {
        // Uses the java binary of the running JDK and the test's own class path, so the child
        // loads the same classes; the metadata path is passed on from the test JVM's own property.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"),
            "-Dtaldadex.metadata=" + System.getProperty("taldadex.metadata"),
            "-Dtaldadex.token=" + TOKEN,
            "com.webaction.runtime.Server")
            .redirectErrorStream(true)
            .redirectOutput(new File("server-stand-in.log"))
            .start();
        // The Server binds port 9080 on the loopback address; the tests assume it is answering
        // once this returns.
        awaitPort(9080, server);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.destroy();
        // Waiting for exit lets the child release port 9080 before the class finishes.
        server.waitFor();
    }

    @BeforeEach
    void layOut() throws Exception {
        layInstallFolder();
    }

    /**
     * A configuration for the API collector with the stand-in's token and the given flags on.
     */
    private Map<String, Object> apiConfig(Path folder, String token, String... flags) {
        // Each given flag is set to true; with no flags, only the token is added to the base
        // configuration.
        Map<String, Object> config = config(folder);
        config.put("AuthToken", token);
        for (String flag : flags) {
            config.put(flag, true);
        }
        return config;
    }

    /**
     * The list files, ALL_APPS.zip, a Run- folder per monitoring interval with the mon, status and
     * per-component files.
     */
    @Test
    void apiCollectionSavesListsExportAndMonitoringRuns() throws Exception {
        // API_FLAGS plus five per-component flags turn on the list, export and monitoring
        // commands. Two intervals one second apart must give two Run- folders.
        Map<String, Object> config = apiConfig(temp, TOKEN, API_FLAGS);
        for (String flag : new String[] {"CollectMonSourcesForAllSources", "CollectMonTargetsForAllTargets",
            "CollectMonStreamsForAllStreams", "CollectDescribeSourcesForAllSources", "CollectDescribeTargetsForAllTargets"}) {
            config.put(flag, true);
        }
        config.put("MonitoringIntervalCount", 2);
        config.put("MonitoringIntervalWaitSeconds", 1);

        Path collection = run(config);

        assertTrue(summaryOf(collection, "TaldadexAPICollector").contains("Status: SUCCESS"));
        Path api = collection.resolve("taldadex-api");
        // The Server answers list types with the metadata's types array, and list components with
        // each application and its nested components.
        assertTrue(Files.readString(file(api, "list-types-")).contains("admin.Order"));
        assertTrue(Files.readString(file(api, "list-components-")).contains("admin.OrdersStream"));

        List<String> tqlFiles = new ArrayList<>();
        // The Server writes one entry per application in the metadata's order, named fullName plus
        // .tql, so the list is compared in order.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(api.resolve("ALL_APPS.zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                tqlFiles.add(entry.getName());
            }
        }
        assertEquals(List.of("admin.OrdersApp.tql", "admin.AuditApp.tql"), tqlFiles);

        // Only folders whose names start with Run- are counted, and each one must hold a file for
        // every prefix below.
        List<String> runs = names(api).stream().filter(n -> n.startsWith("Run-")).collect(java.util.stream.Collectors.toList());
        assertEquals(2, runs.size(), runs.toString());
        for (String runFolder : runs) {
            Path runDir = api.resolve(runFolder);
            // The prefixes carry full names from the metadata with dots turned into underscores,
            // for example admin.OrdersSource as admin_OrdersSource.
            for (String prefix : new String[] {"mon-all-", "mon-server-", "status-application-", "status-node-S127_0_0_1-",
                "mon-source-admin_OrdersSource-", "mon-source-admin_AuditSource-", "mon-target-admin_OrdersTarget-",
                "mon-stream-admin_OrdersStream-", "describe-source-admin_AuditSource-", "describe-target-admin_OrdersTarget-"}) {
                // The returned path is dropped; the call serves only to find a file that starts
                // with the prefix.
                file(runDir, prefix);
            }
            // The Server answers mon server with heap, thread and uptime figures read from its own
            // MXBeans, heapUsedBytes among them.
            assertTrue(Files.readString(file(runDir, "mon-server-")).contains("heapUsedBytes"));
        }
    }

    /**
     * MonitorAppList collects the app and its components, those inside a FLOW included, and no
     * other app's.
     */
    @Test
    void monitorAppListCollectsTheComponentsInsideAFlow() throws Exception {
        Map<String, Object> config = apiConfig(temp, TOKEN);
        // Only admin.OrdersApp is listed. The Server's lookup descends into applicationComponents
        // and then flowComponents, so components held in a flow are found by name.
        config.put("MonitorAppList", "admin.OrdersApp");

        // No interval count is set here, and the test takes the Run- folder that it finds.
        Path runDir = file(run(config).resolve("taldadex-api"), "Run-");

        List<String> files = names(runDir);
        for (String prefix : new String[] {"mon-app-admin_OrdersApp-", "mon-source-admin_OrdersSource-", "mon-stream-admin_OrdersStream-",
            "mon-target-admin_OrdersTarget-", "describe-source-admin_OrdersSource-", "describe-target-admin_OrdersTarget-"}) {
            file(runDir, prefix);
        }
        // Exactly six files means nothing beyond the app and its five components was saved, so
        // there is no AuditApp component and no mon-all or status file.
        assertEquals(6, files.size(), files.toString());
    }

    /**
     * A wrong token gets the collector's errors and a FAILED entry in summary.txt.
     */
    @Test
    void wrongTokenFailsTheApiCollector() throws Exception {
        // Two commands are sent with a wrong token, and the Server replies 401 with a plain-text
        // body to each.
        Path collection = run(apiConfig(temp, "wrong-token", "CollectListTypes", "CollectMonAll"));

        String apiSummary = summaryOf(collection, "TaldadexAPICollector");
        assertTrue(apiSummary.contains("Status: FAILED"), apiSummary);
        assertTrue(apiSummary.contains("list types collection failed: Command execution failed with HTTP code: 401"), apiSummary);
        assertTrue(apiSummary.contains("mon all collection failed: Command execution failed with HTTP code: 401"), apiSummary);
        // No .json result may be saved when every command was refused.
        assertEquals(List.of(), names(collection.resolve("taldadex-api")).stream()
            .filter(n -> n.endsWith(".json")).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * ExportMDR writes the metadata repository's content to files/mdr/export.json.
     */
    @Test
    void mdrExportHoldsTheMetadata() throws Exception {
        Map<String, Object> config = config(temp);
        config.put("ExportMDR", true);

        Path export = run(config).resolve("files/mdr/export.json");

        // similar compares the parsed content, so the key order and indentation of export.json
        // need not match the file's.
        JSONObject expected = new JSONObject(Files.readString(Paths.get(System.getProperty("taldadex.metadata"))));
        assertTrue(expected.similar(new JSONObject(Files.readString(export))));
    }

    /**
     * JVMCollector finds the stand-in through PIDDetector and takes its thread dump, heap info,
     * heap histogram and a short JFR.
     */
    @Test
    void jvmCollectionOfTheDetectedServer() throws Exception {
        Map<String, Object> config = config(temp);
        config.put("CollectThreadDumps", true);
        // One thread dump and a one-second JFR keep the run short.
        config.put("ThreadDumpCount", 1);
        config.put("CollectJavaHeapInfo", true);
        config.put("CollectJavaHeapHistogram", true);
        config.put("CollectJFR", true);
        config.put("JFRDurationSeconds", 1);

        Path collection = run(config);

        String jvmSummary = summaryOf(collection, "JVMCollector");
        // The pid in the summary must be the child's, so the collector picked this JVM and not
        // another one running on the host.
        assertTrue(jvmSummary.contains("Status: SUCCESS") && jvmSummary.contains("pid=" + server.pid()), jvmSummary);
        Path jvm = collection.resolve("jvm");
        // The child runs a JDK HttpServer, whose dispatcher thread the dump is expected to name.
        assertTrue(Files.readString(file(jvm.resolve("thread-dumps"), "jstack-")).contains("HTTP-Dispatcher"));
        assertTrue(Files.readString(file(jvm, "java-heap-info-")).contains("heap"));
        assertTrue(Files.readString(file(jvm, "java-heap-histogram-")).contains("#instances"));
        // The JFR file only has to exist and be non-empty; its content is not parsed.
        assertFalse(Files.size(file(jvm, "taldadex-")) == 0);
    }
}
