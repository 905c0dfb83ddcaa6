/*
 * Sends text commands to a local REST endpoint with POST, one connection per command, and saves
 * each response under an output directory. determineEnabled reads every option into fields, and
 * collect then uses those fields. collect first runs one-time discovery (list types, list
 * components and a TQL export zip), then repeats monitoring runs, each in its own timestamped
 * subdirectory. During a run, the mon; response can be parsed to find applications, nodes and
 * their sources, targets and streams, and per-component mon, describe or status commands are then
 * sent for them. Most failures are added as errors to the shared CollectionResult.Builder, so one
 * failed command does not stop the others.
 */
package com.taldadex.util.collector;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects monitoring data from the Taldadex REST API
 *
 * This collector gathers:
 * - Command outputs (list types, list components, mon all, status, etc.)
 * - Multiple monitoring interval runs for time-series data
 * - Component-level monitoring and describe output (optional)
 * - TQL exports (optional)
 */
public class TaldadexAPICollector extends BaseCollector {

    /**
     * Second-resolution stamp used in run directory names and output file names. Two files with
     * the same prefix written within the same second get the same name.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss");

    // Configuration options
    private boolean collectMonAll;
    private boolean collectMonServer;
    private boolean collectStatusApplication;
    private boolean collectMonSourcesForAllSources;
    private boolean collectMonTargetsForAllTargets;
    private boolean collectMonStreamsForAllStreams;
    private boolean collectDescribeSourcesForAllSources;
    private boolean collectDescribeTargetsForAllTargets;
    /**
     * Comma-separated application names. A blank or whitespace-only value turns off the
     * per-application phase.
     */
    private String monitorAppList;
    private boolean collectListTypes;
    private boolean collectListComponents;
    private boolean collectStatusNodes;
    private boolean collectTQLFiles;
    /**
     * Number of monitoring runs. A value of zero or less skips the monitoring loop, so no run
     * directories are created.
     */
    private int monitoringIntervalCount;
    /**
     * Pause between runs, in seconds. No pause happens after the last run, and a value of zero or
     * less never sleeps.
     */
    private int monitoringIntervalWaitSeconds;

    // API connection details
    private String taldadexApiUrl;
    /**
     * Sent in the authorization header of every request. It is only checked by
     * performAdditionalValidation and is not refreshed during collection.
     */
    private String authToken;

    /**
     * The returned name also labels the CollectionResult that collect builds.
     */
    @Override
    public String getName() {
        return "TaldadexAPICollector";
    }

    /**
     * Every field that collect and validation read is assigned only here, so this must run first.
     * Otherwise the flags are false, the interval count is 0 and the URL and token are null.
     */
    @Override
    protected boolean determineEnabled() {
        // Read collection flags from config
        this.collectMonAll = getConfigBoolean("CollectMonAll", true);
        this.collectMonServer = getConfigBoolean("CollectMonServer", true);
        this.collectStatusApplication = getConfigBoolean("CollectStatusApplication", true);
        this.collectMonSourcesForAllSources = getConfigBoolean("CollectMonSourcesForAllSources", false);
        this.collectMonTargetsForAllTargets = getConfigBoolean("CollectMonTargetsForAllTargets", false);
        this.collectMonStreamsForAllStreams = getConfigBoolean("CollectMonStreamsForAllStreams", false);
        this.collectDescribeSourcesForAllSources = getConfigBoolean("CollectDescribeSourcesForAllSources", false);
        this.collectDescribeTargetsForAllTargets = getConfigBoolean("CollectDescribeTargetsForAllTargets", false);
        this.monitorAppList = getConfigString("MonitorAppList", "");
        this.collectListTypes = getConfigBoolean("CollectListTypes", true);
        this.collectListComponents = getConfigBoolean("CollectListComponents", true);
        this.collectStatusNodes = getConfigBoolean("CollectStatusNodes", true);
        this.collectTQLFiles = getConfigBoolean("CollectTQLFiles", true);

        // Monitoring interval configuration
        this.monitoringIntervalCount = getConfigInteger("MonitoringIntervalCount", 1);
        this.monitoringIntervalWaitSeconds = getConfigInteger("MonitoringIntervalWaitSeconds", 60);

        // The Taldadex API URL is fixed; the auth token comes from config
        this.taldadexApiUrl = "http://localhost:9080";
        this.authToken = getConfigString("AuthToken", null);

        // Enable if any collection option is true OR if MonitorAppList is set
        boolean hasMonitoredApps = monitorAppList != null && !monitorAppList.trim().isEmpty();
        // Several options default to true, so the collector is enabled unless every flag is set
        // false and MonitorAppList is blank.
        return collectMonAll || collectMonServer || collectStatusApplication ||
                collectMonSourcesForAllSources || collectMonTargetsForAllTargets ||
                collectMonStreamsForAllStreams || collectDescribeSourcesForAllSources ||
                collectDescribeTargetsForAllTargets || collectListTypes ||
                collectListComponents || collectStatusNodes || collectTQLFiles ||
                hasMonitoredApps;
    }

    /**
     * Problems are appended to the caller's list rather than thrown. An empty token string is
     * reported the same way as a missing one.
     */
    @Override
    protected void performAdditionalValidation(List<String> issues) {
        // Validate that we have API connection details
        if (this.taldadexApiUrl == null || this.taldadexApiUrl.isEmpty()) {
            issues.add("Taldadex API URL not configured");
        }
        if (this.authToken == null || this.authToken.isEmpty()) {
            issues.add("Auth token not available - cannot authenticate to Taldadex API");
        }
    }

    /**
     * Runs the one-time discovery steps into outputDir, then the monitoring runs into
     * subdirectories, and returns the built result. Exceptions from creating directories or from
     * sleeping are not caught here and end the whole collection.
     */
    @Override
    public CollectionResult collect(Path outputDir) throws Exception {
        // Wall-clock start, so the reported duration includes every inter-run sleep. For example,
        // 3 runs with a 60-second wait add about 120 seconds.
        long startTime = System.currentTimeMillis();
        CollectionResult.Builder resultBuilder = new CollectionResult.Builder(getName());

        logger.debug("Starting Taldadex API collection from: {}", taldadexApiUrl);
        logger.debug("Using auth token from AuthManager");
        logger.debug("Monitoring interval count: {}, wait seconds: {}",
                monitoringIntervalCount, monitoringIntervalWaitSeconds);

        // Store configuration in metadata
        resultBuilder.addMetadata("taldadexApiUrl", taldadexApiUrl);
        resultBuilder.addMetadata("monitoringIntervalCount", monitoringIntervalCount);
        resultBuilder.addMetadata("monitoringIntervalWaitSeconds", monitoringIntervalWaitSeconds);

        // Phase 1: System Discovery (one-time collection)
        if (collectListTypes) {
            // Each discovery step has its own catch, so a failed list types request still lets
            // list components and the TQL export run.
            try {
                collectCommandOutput(authToken, "list types;", "list-types",
                        outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect list types", e);
                resultBuilder.addError("list types collection failed: " + e.getMessage());
            }
        }

        if (collectListComponents) {
            try {
                collectCommandOutput(authToken, "list components;", "list-components",
                        outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect list components", e);
                resultBuilder.addError("list components collection failed: " + e.getMessage());
            }
        }

        // Collect TQL files once before the monitoring loop
        if (collectTQLFiles) {
            // Runs once, before the loop. ALL_APPS.zip is written to outputDir itself, not to a
            // run directory.
            try {
                collectTQLExport(authToken, outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect TQL export", e);
                resultBuilder.addError("TQL export failed: " + e.getMessage());
            }
        }

        // Phase 2: Monitoring Loop
        for (int run = 1; run <= monitoringIntervalCount; run++) {
            // Runs count from 1 up to monitoringIntervalCount inclusive, so a count of 3 gives
            // runs 1, 2 and 3.
            logger.debug("Starting monitoring run {} of {}", run, monitoringIntervalCount);

            // Create monitoring run subdirectory
            String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
            // The run number is appended to the timestamp, so runs started within the same second,
            // such as with a wait of 0, still get distinct directories.
            Path runOutputDir = outputDir.resolve("Run-" + timestamp + "-" + run);
            // createDirectories succeeds if the directory already exists. Any other failure
            // propagates out of collect.
            Files.createDirectories(runOutputDir);

            logger.debug("Created monitoring run directory: {}", runOutputDir);

            // Collect monitoring commands for this run
            collectMonitoringCommands(authToken, runOutputDir, resultBuilder);

            // Wait before next run (except for last run)
            if (run < monitoringIntervalCount && monitoringIntervalWaitSeconds > 0) {
                logger.debug("Waiting {} seconds before next monitoring run...",
                        monitoringIntervalWaitSeconds);
                // Multiplying by 1000L makes the product a long, so large second counts do not
                // overflow int before being passed to sleep.
                Thread.sleep(monitoringIntervalWaitSeconds * 1000L);
            }
        }

        // Measured after the last run, so it covers discovery, all runs and the sleeps between
        // them.
        long duration = System.currentTimeMillis() - startTime;
        resultBuilder.duration(duration);
        return resultBuilder.build();
    }

    /**
     * Collect monitoring commands (mon, status)
     */
    private void collectMonitoringCommands(String authToken, Path outputDir,
                                           CollectionResult.Builder resultBuilder) throws Exception {

        // Phase 2a: Basic monitoring
        if (collectMonAll) {
            // Each monitoring command is wrapped separately and failures only add an error, so the
            // remaining commands in this run still execute.
            try {
                collectCommandOutput(authToken, "mon;", "mon-all",
                        outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect mon all", e);
                resultBuilder.addError("mon all collection failed: " + e.getMessage());
            }
        }

        if (collectMonServer) {
            try {
                collectCommandOutput(authToken, "mon server;", "mon-server",
                        outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect mon server", e);
                resultBuilder.addError("mon server collection failed: " + e.getMessage());
            }
        }

        if (collectStatusApplication) {
            try {
                collectCommandOutput(authToken, "status application;", "status-application",
                        outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect status application", e);
                resultBuilder.addError("status application collection failed: " + e.getMessage());
            }
        }

        // Phase 2b: Automatic component-level collection
        // If any of the "all components" flags are enabled, collect component-level data
        if (collectMonSourcesForAllSources || collectMonTargetsForAllTargets ||
                collectMonStreamsForAllStreams || collectDescribeSourcesForAllSources ||
                collectDescribeTargetsForAllTargets || collectStatusNodes) {

            // CollectStatusNodes defaults to true, so under default settings every run sends a
            // mon; request plus one mon request per discovered application, even when only node
            // status is wanted.
            try {
                collectComponentLevelData(authToken, outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect component-level data", e);
                resultBuilder.addError("Component-level collection failed: " + e.getMessage());
            }
        }

        // Phase 2c: Collect data for specific monitored applications
        if (monitorAppList != null && !monitorAppList.trim().isEmpty()) {
            // This phase is independent of the component-level phase above. When both are on, the
            // same sources and targets can be requested twice in one run.
            try {
                collectMonitoredAppsData(authToken, outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect monitored apps data", e);
                resultBuilder.addError("MonitorAppList collection failed: " + e.getMessage());
            }
        }
    }

    /**
     * Collect command output from Taldadex API
     */
    private void collectCommandOutput(String authToken, String command,
                                      String outputPrefix, Path outputDir,
                                      CollectionResult.Builder resultBuilder) throws Exception {

        // Posts the command as a UTF-8 text body, reads the response as text, and writes it to a
        // timestamped .json file in outputDir. It then records the file name and its byte size in
        // the result. Non-200 responses throw to the caller, which records the error.
        logger.debug("Executing Taldadex command: {}", command);

        // Create connection to Taldadex REST API
        URL url = new URL(taldadexApiUrl + "/api/v2/tungsten");
        // A new connection is opened and disconnected for every command. No connection state is
        // shared between calls.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/plain");
        // The header value is "TALDADEX-TOKEN " followed by the token. A null token is sent as the
        // text "null", because validation only reports issues into the list.
        conn.setRequestProperty("authorization", "TALDADEX-TOKEN " + authToken);
        // Required before getOutputStream so the command can be sent as the POST body.
        conn.setDoOutput(true);

        // Send command
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = command.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        // Check response code
        int responseCode = conn.getResponseCode();
        // The response body is not read for non-200 codes, so the server's error text does not
        // reach the result. Only the code appears in the exception message.
        if (responseCode != 200) {
            conn.disconnect();
            throw new Exception("Command execution failed with HTTP code: " + responseCode);
        }

        // Read response
        StringBuilder response = new StringBuilder();
        // readLine strips each line terminator and a "\n" is appended instead, so the saved text
        // always ends with a newline and uses "\n" line endings.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine).append("\n");
            }
        }

        conn.disconnect();

        // Save response to file
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        // For example, prefix "mon-all" gives "mon-all-<timestamp>.json". The .json extension is
        // used whatever the response contains.
        String filename = String.format("%s-%s.json", outputPrefix, timestamp);
        Path outputFile = outputDir.resolve(filename);
        // Files.write with no options creates the file or truncates an existing one. A second
        // command with the same prefix in the same second replaces the earlier file.
        Files.write(outputFile, response.toString().getBytes(StandardCharsets.UTF_8));

        // The size is read back from disk after writing, so it counts the UTF-8 bytes including
        // the appended newlines.
        long fileSize = Files.size(outputFile);
        resultBuilder.addFile(filename);
        // The metadata key is the prefix plus "SizeBytes", for example
        // "mon-source-app_src_1SizeBytes", so each distinct component name gets its own key.
        resultBuilder.addMetadata(outputPrefix + "SizeBytes", fileSize);

        logger.debug("Command output saved: {} ({} bytes)", filename, fileSize);
    }

    /**
     * Collect component-level monitoring data for all discovered components
     */
    private void collectComponentLevelData(String authToken, Path outputDir,
                                           CollectionResult.Builder resultBuilder) throws Exception {
        // Sends mon; without saving it, collects application full names and cluster node names
        // from each response element's output object, then runs mon on each application to gather
        // sources, targets and streams. The resulting sets are then handed to
        // collectComponentData.
        logger.debug("Discovering components for component-level collection...");

        // Execute mon; to get the list of applications
        String monAllOutput = executeCommand(authToken, "mon;");

        // Parse to extract component lists
        Set<String> applications = new HashSet<>();
        // HashSets drop duplicate names reported by several elements or applications. Iteration
        // order, and so the order of later requests, is unspecified.
        Set<String> nodes = new HashSet<>();
        Set<String> sources = new HashSet<>();
        Set<String> targets = new HashSet<>();
        Set<String> streams = new HashSet<>();

        // parseJsonResponse never throws, so this catch mainly sees getJSONObject or getString
        // failures, for example an array element or output value that is not a JSON object.
        try {
            JSONArray jsonArray = parseJsonResponse(monAllOutput);

            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object element throws here and abandons discovery for the whole response,
                // not just that element.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("output")) {
                    JSONObject output = jsonObject.getJSONObject("output");

                    // Extract applications from taldadexApplications array
                    if (output.has("taldadexApplications")) {
                        Object taldadexAppObject = output.opt("taldadexApplications");
                        // A taldadexApplications value that is not an array, such as null or a
                        // string, is skipped rather than treated as an error.
                        if (taldadexAppObject instanceof JSONArray) {
                            JSONArray taldadexApplications = output.getJSONArray("taldadexApplications");
                            for (int j = 0; j < taldadexApplications.length(); j++) {
                                JSONObject app = taldadexApplications.getJSONObject(j);
                                if (app.has("fullName")) {
                                    // Only applications with a fullName are kept. A fullName that
                                    // is not a string throws and ends discovery, because there is
                                    // no per-element catch here.
                                    applications.add(app.getString("fullName"));
                                }
                            }
                        }
                    }

                    // Extract nodes from taldadexClusterNodes array
                    if (output.has("taldadexClusterNodes")) {
                        Object taldadexClusterNodesObject = output.opt("taldadexClusterNodes");
                        if (taldadexClusterNodesObject instanceof JSONArray) {
                            JSONArray taldadexClusterNodes = output.getJSONArray("taldadexClusterNodes");
                            for (int j = 0; j < taldadexClusterNodes.length(); j++) {
                                JSONObject node = taldadexClusterNodes.getJSONObject(j);
                                if (node.has("name")) {
                                    nodes.add(node.getString("name"));
                                }
                            }
                        }
                    }
                }
            }

            logger.debug("Discovered {} applications and {} nodes",
                    applications.size(), nodes.size());

            // For each application, execute mon <app> to discover its components
            for (String appName : applications) {
                // A failure for one application is recorded as an error and the loop moves on.
                // Components already found for other applications are kept.
                try {
                    String monAppOutput = executeCommand(authToken, "mon " + appName + ";");
                    discoverComponentsFromApp(monAppOutput, appName, sources, targets, streams);
                } catch (Exception e) {
                    logger.debug("Failed to discover components for app {}: {}", appName, e.getMessage());
                    resultBuilder.addError("Component discovery for " + appName + " failed: " + e.getMessage());
                }
            }

            logger.debug("Discovered {} sources, {} targets, {} streams",
                    sources.size(), targets.size(), streams.size());

        } catch (Exception e) {
            logger.debug("Failed to parse mon; output for component discovery", e);
            // Rethrowing skips collectComponentData, so no per-component files are written in this
            // run. The caller records the error and continues with the monitored-apps phase.
            throw e;
        }

        // Collect mon/describe/status data based on configuration
        collectComponentData(authToken, outputDir, resultBuilder, sources, targets, streams, nodes);
    }

    /**
     * Discover components from a specific application's mon output
     */
    private void discoverComponentsFromApp(String monAppOutput, String appName,
                                           Set<String> sources, Set<String> targets,
                                           Set<String> streams) {
        // Adds to the caller's sets from each element's output.applicationComponents array. Every
        // exception is logged and swallowed without adding an error to the result, so a bad
        // response leaves the sets partly filled or empty.
        try {
            JSONArray jsonArray = parseJsonResponse(monAppOutput);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("output")) {
                    JSONObject output = jsonObject.getJSONObject("output");
                    if (output.has("applicationComponents")) {
                        // getJSONArray throws if applicationComponents is not an array. The catch
                        // below then stops processing the remaining elements of this response.
                        JSONArray applicationComponents = output.getJSONArray("applicationComponents");
                        processComponents(applicationComponents, sources, targets, streams);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("Failed to parse components for app {}: {}", appName, e.getMessage());
        }
    }

    /**
     * Process individual components, handling FLOW components recursively
     */
    private void processComponents(JSONArray components, Set<String> sources,
                                   Set<String> targets, Set<String> streams) {
        // Sorts each component by entityType into the three sets and walks into FLOW components
        // through their flowComponents array, to any nesting depth.
        for (int j = 0; j < components.length(); j++) {
            try {
                JSONObject component = components.getJSONObject(j);
                String entityType = component.has("entityType") ? component.getString("entityType") : null;
                String fullName = component.has("fullName") ? component.getString("fullName") : null;

                // Both fields are required before the switch, so a FLOW without a fullName is not
                // descended into. Entity types other than the four listed are ignored.
                if (entityType != null && fullName != null) {
                    switch (entityType) {
                        case "SOURCE":
                            sources.add(fullName);
                            break;
                        case "TARGET":
                            targets.add(fullName);
                            break;
                        case "STREAM":
                            streams.add(fullName);
                            break;
                        // The flow's own name is not recorded. Only SOURCE, TARGET and STREAM
                        // entries found inside it are added.
                        case "FLOW":
                            // Recursively process flow components
                            if (component.has("flowComponents")) {
                                JSONArray flowComponents = component.getJSONArray("flowComponents");
                                processComponents(flowComponents, sources, targets, streams);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                // A bad element, or a flowComponents value that is not an array, skips only that
                // element. Its siblings are still processed.
                logger.debug("Failed to process component: {}", e.getMessage());
            }
        }
    }

    /**
     * Collect mon/describe/status data for discovered components based on configuration
     */
    private void collectComponentData(String authToken, Path outputDir,
                                      CollectionResult.Builder resultBuilder,
                                      Set<String> sources, Set<String> targets,
                                      Set<String> streams, Set<String> nodes) {
        // Collect mon output for components if configured
        if (collectMonSourcesForAllSources) {
            // Each enabled flag sends one command per name in the matching set, and each failure
            // is recorded separately. Empty sets send nothing, and no describe step exists for
            // streams.
            logger.debug("Collecting mon output for {} sources", sources.size());
            for (String source : sources) {
                try {
                    // Dots and colons become underscores for the file prefix, for example
                    // "app.src:1" becomes "app_src_1". Names that differ only in those characters
                    // map to the same prefix.
                    String safeName = source.replace(".", "_").replace(":", "_");
                    collectCommandOutput(authToken, "mon " + source + ";",
                            "mon-source-" + safeName, outputDir, resultBuilder);
                } catch (Exception e) {
                    logger.debug("Failed to collect mon for source {}: {}", source, e.getMessage());
                    resultBuilder.addError("mon " + source + " failed: " + e.getMessage());
                }
            }
        }

        if (collectMonTargetsForAllTargets) {
            logger.debug("Collecting mon output for {} targets", targets.size());
            for (String target : targets) {
                try {
                    String safeName = target.replace(".", "_").replace(":", "_");
                    collectCommandOutput(authToken, "mon " + target + ";",
                            "mon-target-" + safeName, outputDir, resultBuilder);
                } catch (Exception e) {
                    logger.debug("Failed to collect mon for target {}: {}", target, e.getMessage());
                    resultBuilder.addError("mon " + target + " failed: " + e.getMessage());
                }
            }
        }

        if (collectMonStreamsForAllStreams) {
            logger.debug("Collecting mon output for {} streams", streams.size());
            for (String stream : streams) {
                try {
                    String safeName = stream.replace(".", "_").replace(":", "_");
                    collectCommandOutput(authToken, "mon " + stream + ";",
                            "mon-stream-" + safeName, outputDir, resultBuilder);
                } catch (Exception e) {
                    logger.debug("Failed to collect mon for stream {}: {}", stream, e.getMessage());
                    resultBuilder.addError("mon " + stream + " failed: " + e.getMessage());
                }
            }
        }

        // Collect describe output for components if configured
        if (collectDescribeSourcesForAllSources) {
            logger.debug("Collecting describe output for {} sources", sources.size());
            for (String source : sources) {
                try {
                    String safeName = source.replace(".", "_").replace(":", "_");
                    collectCommandOutput(authToken, "describe " + source + ";",
                            "describe-source-" + safeName, outputDir, resultBuilder);
                } catch (Exception e) {
                    logger.debug("Failed to collect describe for source {}: {}", source, e.getMessage());
                    resultBuilder.addError("describe " + source + " failed: " + e.getMessage());
                }
            }
        }

        if (collectDescribeTargetsForAllTargets) {
            logger.debug("Collecting describe output for {} targets", targets.size());
            for (String target : targets) {
                try {
                    String safeName = target.replace(".", "_").replace(":", "_");
                    collectCommandOutput(authToken, "describe " + target + ";",
                            "describe-target-" + safeName, outputDir, resultBuilder);
                } catch (Exception e) {
                    logger.debug("Failed to collect describe for target {}: {}", target, e.getMessage());
                    resultBuilder.addError("describe " + target + " failed: " + e.getMessage());
                }
            }
        }

        // Collect status output for nodes if configured
        if (collectStatusNodes) {
            // Node names come only from taldadexClusterNodes in the mon; response. Node status is
            // therefore only collected when that discovery succeeded.
            logger.debug("Collecting status output for {} nodes", nodes.size());
            for (String node : nodes) {
                try {
                    String safeName = node.replace(".", "_").replace(":", "_");
                    collectCommandOutput(authToken, "status " + node + ";",
                            "status-node-" + safeName, outputDir, resultBuilder);
                } catch (Exception e) {
                    logger.debug("Failed to collect status for node {}: {}", node, e.getMessage());
                    resultBuilder.addError("status " + node + " failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Collect monitoring data for specific configured applications
     * This collects mon/describe data for sources, targets, and streams in those apps
     */
    private void collectMonitoredAppsData(String authToken, Path outputDir,
                                          CollectionResult.Builder resultBuilder) throws Exception {
        // For each named application, saves mon output for the application itself, then finds its
        // components and saves mon output for sources, targets and streams and describe output for
        // sources and targets. This runs whatever the "ForAll" flags say.
        if (monitorAppList == null || monitorAppList.trim().isEmpty()) {
            return;
        }

        // Parse the comma-separated list of applications
        String[] apps = monitorAppList.split(",");
        // split keeps blank entries between commas but drops trailing ones, so "AppA,,AppB" logs 3
        // while only AppA and AppB are processed, and "AppA,AppB," logs 2.
        logger.debug("Collecting detailed data for {} monitored app(s): {}", apps.length, monitorAppList);

        for (String appName : apps) {
            // Entries are trimmed, so "AppA, AppB" yields "AppB" without its leading space. A name
            // listed twice is processed twice.
            appName = appName.trim();
            if (appName.isEmpty()) {
                continue;
            }

            logger.debug("Processing monitored app: {}", appName);

            // Collect mon output for the app itself
            String safeAppName = appName.replace(".", "_").replace(":", "_");
            // This saved mon output is a separate request from the discovery request below, so
            // each application is queried twice per run.
            try {
                collectCommandOutput(authToken, "mon " + appName + ";",
                        "mon-app-" + safeAppName, outputDir, resultBuilder);
            } catch (Exception e) {
                logger.debug("Failed to collect mon for app {}: {}", appName, e.getMessage());
                resultBuilder.addError("mon " + appName + " failed: " + e.getMessage());
            }

            // Discover components from this app
            try {
                // Discovery uses fresh sets for each application, so components from one listed
                // application are never requested for another.
                String monAppOutput = executeCommand(authToken, "mon " + appName + ";");
                // If discovery yields nothing, because parse errors are swallowed inside
                // discoverComponentsFromApp, the loops below send no requests and no error is
                // recorded.
                Set<String> sources = new HashSet<>();
                Set<String> targets = new HashSet<>();
                Set<String> streams = new HashSet<>();

                discoverComponentsFromApp(monAppOutput, appName, sources, targets, streams);
                logger.debug("App {} has {} sources, {} targets, {} streams",
                        appName, sources.size(), targets.size(), streams.size());

                // Collect mon output for each source
                for (String source : sources) {
                    try {
                        String safeName = source.replace(".", "_").replace(":", "_");
                        collectCommandOutput(authToken, "mon " + source + ";",
                                "mon-source-" + safeName, outputDir, resultBuilder);
                    } catch (Exception e) {
                        logger.debug("Failed to collect mon for source {}: {}", source, e.getMessage());
                        resultBuilder.addError("mon " + source + " failed: " + e.getMessage());
                    }
                }

                // Collect mon output for each target
                for (String target : targets) {
                    try {
                        String safeName = target.replace(".", "_").replace(":", "_");
                        collectCommandOutput(authToken, "mon " + target + ";",
                                "mon-target-" + safeName, outputDir, resultBuilder);
                    } catch (Exception e) {
                        logger.debug("Failed to collect mon for target {}: {}", target, e.getMessage());
                        resultBuilder.addError("mon " + target + " failed: " + e.getMessage());
                    }
                }

                // Collect mon output for each stream
                for (String stream : streams) {
                    try {
                        String safeName = stream.replace(".", "_").replace(":", "_");
                        collectCommandOutput(authToken, "mon " + stream + ";",
                                "mon-stream-" + safeName, outputDir, resultBuilder);
                    } catch (Exception e) {
                        logger.debug("Failed to collect mon for stream {}: {}", stream, e.getMessage());
                        resultBuilder.addError("mon " + stream + " failed: " + e.getMessage());
                    }
                }

                // Collect describe output for sources
                for (String source : sources) {
                    try {
                        String safeName = source.replace(".", "_").replace(":", "_");
                        collectCommandOutput(authToken, "describe " + source + ";",
                                "describe-source-" + safeName, outputDir, resultBuilder);
                    } catch (Exception e) {
                        logger.debug("Failed to collect describe for source {}: {}", source, e.getMessage());
                        resultBuilder.addError("describe " + source + " failed: " + e.getMessage());
                    }
                }

                // Collect describe output for targets
                for (String target : targets) {
                    try {
                        String safeName = target.replace(".", "_").replace(":", "_");
                        collectCommandOutput(authToken, "describe " + target + ";",
                                "describe-target-" + safeName, outputDir, resultBuilder);
                    } catch (Exception e) {
                        logger.debug("Failed to collect describe for target {}: {}", target, e.getMessage());
                        resultBuilder.addError("describe " + target + " failed: " + e.getMessage());
                    }
                }

            } catch (Exception e) {
                logger.debug("Failed to discover components for app {}: {}", appName, e.getMessage());
                resultBuilder.addError("Component discovery for " + appName + " failed: " + e.getMessage());
            }
        }
    }

    /**
     * Helper method to execute a command and return the response as a string
     */
    private String executeCommand(String authToken, String command) throws Exception {
        // Same request steps as collectCommandOutput, but it returns the response text instead of
        // saving it. It is used only for the discovery queries.
        URL url = new URL(taldadexApiUrl + "/api/v2/tungsten");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/plain");
        conn.setRequestProperty("authorization", "TALDADEX-TOKEN " + authToken);
        conn.setDoOutput(true);

        // Send command
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = command.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        // Check response code
        int responseCode = conn.getResponseCode();
        // Non-200 codes throw before the body is read. The callers record the failure as a
        // discovery error.
        if (responseCode != 200) {
            conn.disconnect();
            throw new Exception("Command execution failed with HTTP code: " + responseCode);
        }

        // Read response
        StringBuilder response = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine).append("\n");
            }
        }

        conn.disconnect();
        // Lines are joined with "\n" after each one, which does not affect JSON parsing of the
        // result.
        return response.toString();
    }

    /**
     * Parse JSON response, handling both array and object formats
     */
    private JSONArray parseJsonResponse(String jsonResponse) {
        // A null or blank response becomes an empty array, so callers simply find no components.
        if (jsonResponse == null || jsonResponse.trim().isEmpty()) {
            return new JSONArray();
        }

        // A top-level array is returned as is. A single object is wrapped in a one-element array
        // so callers can always loop over elements.
        try {
            // Try parsing as array first
            return new JSONArray(jsonResponse);
        } catch (Exception e1) {
            // Reached when the text is not a JSON array, including plain-text or HTML bodies.
            try {
                // If that fails, try parsing as object and wrap in array
                JSONObject obj = new JSONObject(jsonResponse);
                JSONArray arr = new JSONArray();
                arr.put(obj);
                return arr;
            } catch (Exception e2) {
                // Text that is neither an array nor an object yields an empty array instead of an
                // exception, so discovery quietly finds nothing.
                logger.debug("Failed to parse JSON response: {}", e2.getMessage());
                return new JSONArray();
            }
        }
    }

    /**
     * Export all TQL files using EXPORT APPLICATION ALL command
     */
    private void collectTQLExport(String authToken, Path outputDir,
                                  CollectionResult.Builder resultBuilder) throws Exception {
        // Sends the export command once and copies the raw response bytes into ALL_APPS.zip in
        // outputDir. The bytes are not decoded as text, unlike command output, so binary content
        // is written unchanged.
        logger.debug("Exporting TQL files via EXPORT APPLICATION ALL");

        URL url = new URL(taldadexApiUrl + "/api/v2/tungsten");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/plain");
        conn.setRequestProperty("authorization", "TALDADEX-TOKEN " + authToken);
        conn.setDoOutput(true);

        // Send command
        String command = "EXPORT APPLICATION ALL;";
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = command.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        // Check response code
        int responseCode = conn.getResponseCode();
        // The file is only created after a 200 response, so a failed export leaves no zip behind.
        if (responseCode != 200) {
            conn.disconnect();
            throw new Exception("TQL export failed with HTTP code: " + responseCode);
        }

        // Save the response directly to ALL_APPS.zip
        Path tqlZipFile = outputDir.resolve("ALL_APPS.zip");
        // FileOutputStream creates or truncates the file, so rerunning collection into the same
        // outputDir replaces the earlier zip.
        try (InputStream is = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(tqlZipFile.toFile())) {
            // The copy uses an 8192-byte buffer. totalBytes is a long so large exports are counted
            // without overflow.
            byte[] buffer = new byte[8192];
            long totalBytes = 0;
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            logger.debug("TQL export completed: {} bytes written to {}", totalBytes, tqlZipFile);
            // The file and its size are recorded only after the copy loop finishes. A read or
            // write failure throws first and leaves them unrecorded.
            resultBuilder.addFile("ALL_APPS.zip");
            resultBuilder.addMetadata("tqlExportSizeBytes", totalBytes);
        }

        // Only reached on success. When the copy throws, the exception leaves before this
        // disconnect.
        conn.disconnect();
    }
}
