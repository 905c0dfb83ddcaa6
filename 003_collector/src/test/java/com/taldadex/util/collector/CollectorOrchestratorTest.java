/*
 * Runs CollectorOrchestrator end to end in the working directory, which serves as the server
 * install folder, with logs/ and conf/ laid out empty before each test. Each test writes the files
 * its case needs and runs the orchestrator with a configuration from CollectorTestSupport, which
 * points output and upload under a temp folder and disables the API collector. It then reads back
 * the collection directory, summary.txt, settings.json, interval.md and the archive and its copy.
 * Milestone order is checked through a callback that records each milestone.
 */
package com.taldadex.util.collector;

import static com.taldadex.util.collector.CollectorTestSupport.config;
import static com.taldadex.util.collector.CollectorTestSupport.deleteTree;
import static com.taldadex.util.collector.CollectorTestSupport.file;
import static com.taldadex.util.collector.CollectorTestSupport.layInstallFolder;
import static com.taldadex.util.collector.CollectorTestSupport.names;
import static com.taldadex.util.collector.CollectorTestSupport.recorder;
import static com.taldadex.util.collector.CollectorTestSupport.run;
import static com.taldadex.util.collector.CollectorTestSupport.summaryOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collection jobs without a server: system and file collection, the summary files, the
 * archive and its copy, milestones and thread dumps.
 */
class CollectorOrchestratorTest {

    /**
     * JUnit gives each test a new temp folder, so the out/ and uploaded/ folders of each run start
     * empty.
     */
    @TempDir
    Path temp;

    @BeforeEach
    void layOut() throws Exception {
        // logs/ and conf/ live in the working directory and outlast each test, so they are rebuilt
        // empty to keep one test's files out of the next.
        layInstallFolder();
    }

    /**
     * TestCollectors, started in the install folder, leaves the collection, the archive and its
     * copy in UploadedFiles.
     */
    @Test
    void testCollectorsLeavesCollectionArchiveAndCopy() throws Exception {
        // TestCollectors writes to test-output and UploadedFiles under the working directory
        // instead of the temp folder, so earlier runs' folders are removed first; otherwise the
        // count of two entries would fail.
        deleteTree(Paths.get("test-output"));
        deleteTree(Paths.get("UploadedFiles"));

        TestCollectors.main(new String[0]);

        List<String> output = names(Paths.get("test-output"));
        // The sorted names are the collection folder and then its archive, whose name is the
        // folder's name plus .tar.gz.
        assertEquals(2, output.size(), output.toString());
        Path collection = Paths.get("test-output", output.get(0));
        String archiveName = output.get(0) + ".tar.gz";
        assertEquals(archiveName, output.get(1));
        Path system = collection.resolve("system");
        // top- is matched as a prefix because that file's name carries more after it; file() fails
        // unless exactly one entry matches.
        for (String prefix : new String[] {"top-", "process-info.txt", "disk-space.txt", "system-info.txt", "taldadex-directories.txt"}) {
            assertTrue(Files.size(file(system, prefix)) > 0, prefix);
        }
        assertTrue(Files.readString(system.resolve("system-info.txt")).contains("=== Uptime ==="));
        // The working directory has no modules/ folder, so the directory listing records that it
        // was not found.
        assertTrue(Files.readString(system.resolve("taldadex-directories.txt")).contains("modules/ directory not found"));
        assertTrue(Files.exists(collection.resolve("summary.txt")));
        assertTrue(Files.exists(collection.resolve("settings.json")));
        assertTrue(Files.exists(collection.resolve("interval.md")));

        // A byte-for-byte match proves the upload copy is the archive itself.
        assertArrayEquals(Files.readAllBytes(Paths.get("test-output", archiveName)),
            Files.readAllBytes(Paths.get("UploadedFiles", archiveName)));
    }

    /**
     * The server log, agent log, clidebug log, startup properties and agent.conf are copied; the
     * old log and properties names are the fallbacks; no logs/ folder gives a warning.
     */
    @Test
    void fileCollectionCopiesLogsAndConfigWithFallbacks() throws Exception {
        Files.writeString(Paths.get("logs/taldadex.server.log"), "server log\n");
        Files.writeString(Paths.get("logs/taldadex.agent.log"), "agent log\n");
        Files.writeString(Paths.get("logs/taldadex.server.clidebug.log"), "clidebug log\n");
        Files.writeString(Paths.get("conf/startUp.properties"), "Port=9080\n");
        Files.writeString(Paths.get("conf/agent.conf"), "agent=true\n");
        Map<String, Object> config = config(temp.resolve("all"));
        // Copying the clidebug log has to be turned on; it is the only one of these settings set
        // here.
        config.put("CollectCliDebugLog", true);

        Path files = run(config).resolve("files");
        // Names come back sorted, so the agent log comes before the clidebug and server logs.
        assertEquals(List.of("taldadex.agent.log", "taldadex.server.clidebug.log", "taldadex.server.log"), names(files.resolve("logs")));
        assertEquals(List.of("agent.conf", "startUp.properties"), names(files.resolve("config")));
        assertEquals("server log\n", Files.readString(files.resolve("logs/taldadex.server.log")));

        // Clears the new-name files so that only the old names are present and the fallbacks are
        // taken.
        layInstallFolder();
        Files.writeString(Paths.get("logs/taldadex.log"), "old server log\n");
        Files.writeString(Paths.get("conf/startup.properties"), "Port=9080\n");
        // A separate subfolder keeps this run's output apart from the first run's.
        files = run(config(temp.resolve("fallbacks"))).resolve("files");
        assertEquals(List.of("taldadex.log"), names(files.resolve("logs")));
        assertEquals(List.of("startup.properties"), names(files.resolve("config")));

        // With logs/ gone, file collection records a warning, yet its status stays SUCCESS because
        // only errors count as failure.
        deleteTree(Paths.get("logs"));
        String fileSummary = summaryOf(run(config(temp.resolve("nologs"))), "FileCollector");
        assertTrue(fileSummary.contains("Status: SUCCESS"), fileSummary);
        assertTrue(fileSummary.contains("Logs directory not found"), fileSummary);
    }

    /**
     * settings.json leaves out AuthToken and UUID and escapes quotes and backslashes;
     * interval.md and the summary's totals follow the run.
     */
    @Test
    void summarySettingsAndIntervalFiles() throws Exception {
        Files.writeString(Paths.get("logs/taldadex.server.log"), "0123456789");
        Map<String, Object> config = config(temp);
        config.put("AuthToken", "secret-token");
        config.put("UUID", "secret-uuid");
        // A quote and a backslash in one value; reading settings.json back with a JSON parser
        // shows that both were escaped.
        config.put("Label", "say \"hi\" from C:\\taldadex");
        config.put("MonitoringIntervalCount", 3);
        config.put("MonitoringIntervalWaitSeconds", 5);
        // With startup properties not collected, the only sized file is the ten-byte server log,
        // which the total-size check relies on.
        config.put("CollectStartupProperties", false);

        Path collection = run(config);

        JSONObject settings = new JSONObject(Files.readString(collection.resolve("settings.json"))).getJSONObject("settings");
        assertFalse(settings.has("AuthToken"));
        assertFalse(settings.has("UUID"));
        assertEquals("say \"hi\" from C:\\taldadex", settings.getString("Label"));
        assertEquals(3, settings.getInt("MonitoringIntervalCount"));
        // CollectMonAll, set to false by config(), appears in settings.json as a boolean.
        assertFalse(settings.getBoolean("CollectMonAll"));

        String interval = Files.readString(collection.resolve("interval.md"));
        assertTrue(interval.contains("executed **3 time(s)**"), interval);
        assertTrue(interval.contains("waited **5 seconds**"), interval);

        String summary = Files.readString(collection.resolve("summary.txt"));
        // Two collectors run in this configuration, the system and the file collectors, and both
        // succeed.
        assertTrue(summary.contains("Total Collectors Run: 2\nSuccessful: 2\nFailed: 0\n"), summary);
        // 10 bytes is the length of "0123456789", written to the server log above.
        assertTrue(summary.contains("Total Size: 10 bytes"), summary);
    }

    /**
     * A valid ServiceRequestID and the server name from startUp.properties lead the archive's
     * name; an invalid ID is left out.
     */
    @Test
    void archiveNameCarriesServiceRequestIdAndServerName() throws Exception {
        // The commented Interfaces line is passed over when an uncommented one is present; the
        // name built from it puts S before the address and turns its dots into underscores.
        Files.writeString(Paths.get("conf/startUp.properties"), "# Interfaces=127.0.1.6\nInterfaces=127.0.1.5\n");
        Map<String, Object> config = config(temp.resolve("valid"));
        config.put("ServiceRequestID", "12345");
        Path collection = run(config);
        // The archive name joins the request ID, the server name and the collection folder's name
        // with underscores.
        String archiveName = "12345_S127_0_1_5_" + collection.getFileName() + ".tar.gz";
        assertTrue(Files.exists(temp.resolve("valid/out").resolve(archiveName)), archiveName);
        assertTrue(Files.exists(temp.resolve("valid/uploaded").resolve(archiveName)), archiveName);

        config = config(temp.resolve("invalid"));
        // This ten-digit ID is not accepted, so the name starts with the server name alone, as the
        // upload folder's only entry shows.
        config.put("ServiceRequestID", "1234567890");
        collection = run(config);
        assertEquals(List.of("S127_0_1_5_" + collection.getFileName() + ".tar.gz"), names(temp.resolve("invalid/uploaded")));
    }

    /**
     * The server name comes from Interfaces= (commented as a fallback), then the server log's
     * Node IP: or @S lines, then the agent log; agent.conf makes it an agent's.
     */
    @Test
    void serverNameDetectionFallsBackThroughPropertiesAndLogs() throws Exception {
        // detectServerName reads conf/ and logs/ of the working directory; with both empty it
        // finds no name and returns null.
        OutputManager outputManager = new OutputManager(temp.toString(), true);
        assertNull(outputManager.detectServerName());

        // A commented-out Interfaces line is still used when no active one exists.
        Files.writeString(Paths.get("conf/startUp.properties"), "#Interfaces=127.0.1.6\n");
        assertEquals("S127_0_1_6", outputManager.detectServerName());

        // An empty Interfaces value is passed over, and the server log's Node IP: line is used
        // even with leading spaces.
        Files.writeString(Paths.get("conf/startUp.properties"), "Interfaces=\n");
        Files.writeString(Paths.get("logs/taldadex.server.log"), "banner\n  Node IP:127.0.1.7\n");
        assertEquals("S127_0_1_7", outputManager.detectServerName());

        // An @S token in a log line is taken as the name as it stands.
        Files.writeString(Paths.get("logs/taldadex.server.log"), "2026-12-17 09:30:00,123 @S127_0_1_8 starting\n");
        assertEquals("S127_0_1_8", outputManager.detectServerName());

        Files.delete(Paths.get("logs/taldadex.server.log"));
        Files.writeString(Paths.get("logs/taldadex.agent.log"), "Node IP:127.0.1.9\n");
        // With no server log, the agent log's Node IP: line is used, and the name starts with A
        // instead of S.
        assertEquals("A127_0_1_9", outputManager.detectServerName());

        Files.writeString(Paths.get("conf/startUp.properties"), "Interfaces=127.0.1.5\n");
        Files.writeString(Paths.get("conf/agent.conf"), "");
        // An agent.conf file, even an empty one, turns the prefix to A, also for a name taken from
        // Interfaces.
        assertEquals("A127_0_1_5", outputManager.detectServerName());
    }

    /**
     * CleanupStageAfterZipCreated removes the staging folder and the archive after the copy.
     */
    @Test
    void cleanupStageRemovesStagingFolderAndArchive() throws Exception {
        Map<String, Object> config = config(temp);
        config.put("CleanupStageAfterZipCreated", true);
        List<String> milestones = new ArrayList<>();

        Path collection = run(config, recorder(milestones));

        assertFalse(Files.exists(collection));
        // The archive is gone from out/, but its copy stays in uploaded/ because the cleanup runs
        // after the copy.
        assertEquals(List.of(), names(temp.resolve("out")));
        assertEquals(List.of(collection.getFileName() + ".tar.gz"), names(temp.resolve("uploaded")));
        assertTrue(milestones.contains("CLEANUP_COMPLETED"), milestones.toString());
    }

    /**
     * The callback receives the milestones in order; a collector that throws leaves a FAILED
     * entry and the collectors after it still run.
     */
    @Test
    void milestonesInOrderAndAThrowingCollectorLeavesAFailedEntry() throws Exception {
        Map<String, Object> config = config(temp);
        config.put("CollectMonServer", true);
        config.put("ExportMDR", true);
        List<String> milestones = new ArrayList<>();
        CollectorOrchestrator orchestrator = new CollectorOrchestrator(config, recorder(milestones));
        // A file where the API collector makes its run folder makes its collect() throw.
        Path apiDir = orchestrator.getOutputDirectory().resolve("taldadex-api");
        // The constructor has already made the collectors' folders, so the folder is deleted
        // before a plain file takes its name.
        Files.delete(apiDir);
        Files.createFile(apiDir);

        orchestrator.execute();

        // The MDR collector runs and completes after the API collector fails, and the archive,
        // upload and end milestones still follow.
        assertEquals(List.of("COLLECTION_STARTED", "COLLECTOR_COMPLETED SystemCollector", "COLLECTOR_COMPLETED FileCollector",
            "COLLECTOR_FAILED TaldadexAPICollector", "COLLECTOR_COMPLETED MDRCollector", "ARCHIVE_COMPLETED",
            "UPLOAD_COMPLETED", "COLLECTION_COMPLETED"), milestones);
        String apiSummary = summaryOf(orchestrator.getOutputDirectory(), "TaldadexAPICollector");
        // The failed collector's summary section records the exception along with its FAILED
        // status.
        assertTrue(apiSummary.contains("Status: FAILED") && apiSummary.contains("Exception:"), apiSummary);
        assertTrue(summaryOf(orchestrator.getOutputDirectory(), "MDRCollector").contains("Status: SUCCESS"));
    }

    /**
     * With TaldadexServerPID set to a live JVM, JVMCollector takes its thread dumps.
     */
    @Test
    void threadDumpsOfTheConfiguredJvm() throws Exception {
        Map<String, Object> config = config(temp);
        config.put("CollectThreadDumps", true);
        config.put("ThreadDumpCount", 2);
        // An interval of 0 avoids waiting between the two dumps.
        config.put("ThreadDumpIntervalSeconds", 0);
        // Targets the test's own JVM, which is alive; the PID is cast to int because BaseCollector
        // reads integer settings with an Integer cast, which a Long would fail.
        config.put("TaldadexServerPID", (int) ProcessHandle.current().pid());

        Path threadDumps = run(config).resolve("jvm/thread-dumps");

        // Two dumps give two files, numbered from 1 and zero-padded to three digits, as the
        // suffixes checked below show.
        assertEquals(2, names(threadDumps).size());
        for (String suffix : new String[] {"-001.txt", "-002.txt"}) {
            String name = names(threadDumps).stream().filter(n -> n.endsWith(suffix)).findFirst().orElseThrow();
            // Each file must hold the "Full thread dump" header that a JVM thread dump starts
            // with.
            assertTrue(Files.readString(threadDumps.resolve(name)).contains("Full thread dump"), name);
        }
    }
}
