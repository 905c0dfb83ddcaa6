package com.taldadex.util.collector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages the output directory structure and file naming for data collection.
 * Organizes collected data into a logical folder hierarchy.
 */
public class OutputManager {
    private static final Logger logger = LogManager.getLogger();
    /**
     * The pattern has no colons or slashes, so the stamp can sit inside directory and file names.
     * Resolution is one second: two instances with timestamps created in the same second resolve
     * to the same directory.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss");

    private final Path baseOutputDir;
    private final Path collectionDir;
    private final boolean includeTimestamp;

    public OutputManager(String baseOutputPath, boolean includeTimestamp) throws IOException {
        this.baseOutputDir = Paths.get(baseOutputPath);
        this.includeTimestamp = includeTimestamp;

        // Without a timestamp every run uses the same taldadex-scout directory, and files left there
        // by an earlier run stay alongside the new ones.
        String dirName = "taldadex-scout";
        if (includeTimestamp) {
            dirName += "-" + LocalDateTime.now().format(TIMESTAMP_FORMAT);
        }

        this.collectionDir = baseOutputDir.resolve(dirName);
        // Directories are created eagerly, so construction fails with IOException if any of them
        // cannot be created.
        createDirectoryStructure();
    }

    /**
     * Creates the directory structure for collected data.
     */
    private void createDirectoryStructure() throws IOException {
        // createDirectories also creates missing parents and accepts directories that already
        // exist, so a reused path does not fail and the order of the nested calls does not matter.
        Files.createDirectories(collectionDir);
        Files.createDirectories(getSystemDir());
        Files.createDirectories(getJvmDir());
        Files.createDirectories(getJvmThreadDumpsDir());
        Files.createDirectories(getTaldadexApiDir());
        Files.createDirectories(getFilesDir());
        Files.createDirectories(getFilesLogsDir());
        Files.createDirectories(getFilesConfigDir());
        Files.createDirectories(getFilesMdrDir());

        logger.debug("Created output directory structure at: {}", collectionDir);
    }

    public Path getCollectionDir() {
        return collectionDir;
    }

    public Path getSystemDir() {
        return collectionDir.resolve("system");
    }

    public Path getJvmDir() {
        return collectionDir.resolve("jvm");
    }

    public Path getJvmThreadDumpsDir() {
        return getJvmDir().resolve("thread-dumps");
    }

    public Path getTaldadexApiDir() {
        return collectionDir.resolve("taldadex-api");
    }

    public Path getFilesDir() {
        return collectionDir.resolve("files");
    }

    public Path getFilesLogsDir() {
        return getFilesDir().resolve("logs");
    }

    public Path getFilesConfigDir() {
        return getFilesDir().resolve("config");
    }

    public Path getFilesMdrDir() {
        return getFilesDir().resolve("mdr");
    }

    /**
     * Generates a filename with optional timestamp.
     */
    public String generateTimestampedFilename(String prefix, String extension) {
        if (includeTimestamp) {
            // The stamp is taken at call time, not reused from the collection directory, so it can
            // differ from the directory's stamp; two calls with the same prefix in one second give
            // the same name.
            return prefix + "-" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + extension;
        }
        return prefix + extension;
    }

    /**
     * Writes information about monitoring intervals to a file.
     */
    public void writeIntervalInfo(int monitoringIntervalCount, int monitoringIntervalWaitSeconds) {
        try {
            Path intervalFile = collectionDir.resolve("interval.md");
            // FileWriter truncates any existing interval.md and encodes with the platform default
            // charset, which also governs how the box-drawing characters below are written.
            try (PrintWriter writer = new PrintWriter(new FileWriter(intervalFile.toFile()))) {
                writer.println("# Monitoring Interval Information");
                writer.println();
                writer.println("This document describes the monitoring interval settings used during data collection.");
                writer.println();
                writer.println("## Settings");
                writer.println();
                writer.println("- **Monitoring Interval Count**: " + monitoringIntervalCount);
                writer.println("- **Monitoring Interval Wait Time**: " + monitoringIntervalWaitSeconds + " seconds");
                writer.println();
                writer.println("## Description");
                writer.println();
                writer.println("The monitoring commands (mon, describe, status) were executed **" + monitoringIntervalCount + " time(s)**.");
                writer.println();
                // With a count of 0 or 1 there was no waiting, so the wait explanation is left
                // out; the settings list above still shows the configured wait.
                if (monitoringIntervalCount > 1) {
                    writer.println("Between each monitoring run, the system waited **" + monitoringIntervalWaitSeconds + " seconds**.");
                    writer.println();
                    writer.println("This allows for capturing performance metrics at different points in time to identify trends or issues.");
                }
                writer.println();
                writer.println("## Output Organization");
                writer.println();
                writer.println("Each monitoring run is stored in a separate subdirectory:");
                writer.println();
                writer.println("```");
                writer.println("taldadex-api/");
                writer.println("├── Run-<timestamp-1>/  # First monitoring run");
                writer.println("├── Run-<timestamp-2>/  # Second monitoring run (if applicable)");
                writer.println("└── Run-<timestamp-N>/  # Nth monitoring run (if applicable)");
                writer.println("```");
                writer.println();
                writer.println("Static data (list commands, TQL export) is collected once and stored directly in the `taldadex-api/` directory.");
            }
            logger.debug("Interval information written to: {}", intervalFile);
        } catch (Exception e) {
            logger.debug("Failed to write interval information", e);
        }
    }

    /**
     * Writes collection settings to a JSON file.
     * Excludes sensitive fields like AuthToken and UUID.
     */
    public void writeSettingsJson(Map<String, Object> config) {
        try {
            Path settingsFile = collectionDir.resolve("settings.json");
            try (PrintWriter writer = new PrintWriter(new FileWriter(settingsFile.toFile()))) {
                writer.println("{");
                writer.println("  \"_comment\": \"TaldadexScout Configuration Settings Used During Collection\",");
                writer.println("  \"collection_timestamp\": \"" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "\",");
                writer.println("  \"settings\": {");

                // Fields to exclude from output
                Set<String> excludedFields = new HashSet<>();
                // Matching is exact and case-sensitive against the map keys.
                excludedFields.add("AuthToken");
                excludedFields.add("UUID");

                // Build list of entries
                List<String> entries = new ArrayList<>();
                // Entries are written in the map's own iteration order.
                for (Map.Entry<String, Object> entry : config.entrySet()) {
                    String key = entry.getKey();

                    // Skip sensitive fields
                    if (excludedFields.contains(key)) {
                        logger.debug("Excluding sensitive field from settings.json: {}", key);
                        continue;
                    }

                    Object value = entry.getValue();
                    String jsonValue;

                    if (value == null) {
                        jsonValue = "null";
                    } else if (value instanceof String) {
                        // Backslashes are doubled before quotes are escaped; reversing the order
                        // would double the backslash just added in front of each quote. Example:
                        // a"b becomes a\"b and C:\x becomes C:\\x.
                        jsonValue = "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                    } else if (value instanceof Boolean || value instanceof Number) {
                        // Booleans and numbers are written bare, in their toString form.
                        jsonValue = value.toString();
                    } else {
                        // Any other type is written as its toString text, quoted and escaped the
                        // same way as strings.
                        jsonValue = "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                    }

                    entries.add("    \"" + key + "\": " + jsonValue);
                }

                // Write entries with proper comma placement
                for (int i = 0; i < entries.size(); i++) {
                    // A comma follows every entry except the last; an empty or fully excluded map
                    // leaves an empty settings object.
                    writer.print(entries.get(i));
                    if (i < entries.size() - 1) {
                        writer.println(",");
                    } else {
                        writer.println();
                    }
                }

                writer.println("  }");
                writer.println("}");
            }
            logger.debug("Settings written to: {}", settingsFile);
        } catch (Exception e) {
            logger.debug("Failed to write settings.json", e);
        }
    }

    /**
     * Generates a filename with counter and optional timestamp.
     */
    public String generateNumberedFilename(String prefix, int number, String extension) {
        String timestamp = "";
        if (includeTimestamp) {
            timestamp = "-" + LocalDateTime.now().format(TIMESTAMP_FORMAT);
        }
        // The counter is zero-padded to at least three digits and the stamp sits between prefix
        // and counter: prefix "td", 7, ".txt" gives td-007.txt, or td-<stamp>-007.txt with
        // timestamps; 1234 stays four digits.
        return String.format("%s%s-%03d%s", prefix, timestamp, number, extension);
    }

    /**
     * Gets the path for the error log file.
     */
    public Path getErrorsLogPath() {
        return collectionDir.resolve("errors.log");
    }

    /**
     * Gets the path for the metadata JSON file.
     */
    public Path getMetadataPath() {
        return collectionDir.resolve("metadata.json");
    }

    /**
     * Gets the path for the summary text file.
     */
    public Path getSummaryPath() {
        return collectionDir.resolve("summary.txt");
    }

    /**
     * Validates that the ServiceRequestID is numeric and has less than 10 digits.
     */
    private boolean isValidServiceRequestID(String serviceRequestID) {
        if (serviceRequestID == null || serviceRequestID.trim().isEmpty()) {
            return true; // Empty is valid (not provided)
        }

        // Check if it's numeric (only contains digits)
        if (!serviceRequestID.matches("\\d+")) {
            // matches must cover the whole string and nothing is trimmed, so " 123" and "12a" are
            // both rejected.
            logger.debug("ServiceRequestID contains non-numeric characters: {}", serviceRequestID);
            return false;
        }

        // Check if it has less than 10 digits
        if (serviceRequestID.length() >= 10) {
            // At most nine digits: "123456789" passes, "1234567890" fails; leading zeros count
            // toward the length.
            logger.debug("ServiceRequestID is too long (>= 10 digits): {}", serviceRequestID);
            return false;
        }

        return true;
    }

    /**
     * Detects server name from the Interfaces= entry in startUp.properties,
     * otherwise from taldadex.server.log ("Node IP:" or "@S[name]" lines),
     * otherwise from taldadex.agent.log ("Node IP:" lines).
     * Returns null if no match is found.
     *
     * @return Server name (e.g., S192_168_1_100, A192_168_1_100) or null if not found
     */
    public String detectServerName() {
        String serverName = null;

        // Determine if this is an agent or server node based on which config file exists
        boolean isServerNode = Files.exists(Paths.get("conf/startUp.properties"));
        // Both paths are relative and resolve against the process working directory; the same
        // holds for the properties and log paths read below.
        boolean isAgentNode = Files.exists(Paths.get("conf/agent.conf"));

        // Use appropriate prefix: A for agent, S for server
        String prefix = isAgentNode ? "A" : "S";

        // When both files exist the agent prefix wins; isServerNode is only logged and never
        // affects the result.
        logger.debug("Node type detection: isServerNode={}, isAgentNode={}, prefix={}", isServerNode, isAgentNode, prefix);

        // 1. Check startUp.properties for Interfaces= entry
        String ip = getIPFromStartupProperties();
        if (ip != null) {
            serverName = prefix + ip.replace(".", "_");
            logger.debug("Detected server name from startUp.properties Interfaces: {}", serverName);
            return serverName;
        }

        // 2. Check taldadex.server.log for "Node IP:" or "@S[name]" lines
        serverName = getServerNameFromServerLog();
        // Names from the server log always start with S and names from the agent log always with
        // A, whatever prefix was chosen above.
        if (serverName != null) {
            logger.debug("Detected server name from taldadex.server.log: {}", serverName);
            return serverName;
        }

        // 3. Check taldadex.agent.log for "Node IP:" lines
        serverName = getServerNameFromAgentLog();
        if (serverName != null) {
            logger.debug("Detected agent name from taldadex.agent.log: {}", serverName);
            return serverName;
        }

        // 4. No match found
        logger.debug("Could not detect server/agent name from startUp.properties, taldadex.server.log, or taldadex.agent.log");
        return null;
    }

    /**
     * Reads IP address from the "Interfaces=" entry in startUp.properties.
     * Prefers an uncommented entry and falls back to a commented one; empty values are ignored.
     */
    private String getIPFromStartupProperties() {
        Path startupPropsPath = Paths.get("conf/startUp.properties");
        if (!Files.exists(startupPropsPath)) {
            logger.debug("startUp.properties not found at: {}", startupPropsPath.toAbsolutePath());
            return null;
        }

        // Track both uncommented (preferred) and commented values
        String uncommentedIP = null;
        String commentedIP = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(startupPropsPath.toFile())))) {

            String line;
            // Later lines overwrite earlier ones, so the last non-empty uncommented entry and the
            // last non-empty commented entry are the ones kept.
            while ((line = reader.readLine()) != null) {
                String trimmedLine = line.trim();

                // Skip empty lines
                if (trimmedLine.isEmpty()) {
                    continue;
                }

                // Check for uncommented Interfaces= entry
                if (trimmedLine.startsWith("Interfaces=")) {
                    String value = trimmedLine.substring("Interfaces=".length()).trim();
                    if (!value.isEmpty()) {
                        uncommentedIP = value;
                        logger.debug("Found uncommented Interfaces: {}", uncommentedIP);
                    }
                }
                // Check for commented Interfaces= entry (# Interfaces= or #Interfaces=)
                else if (trimmedLine.startsWith("#") && trimmedLine.contains("Interfaces=")) {
                    // Remove # and any spaces to get the actual entry
                    String withoutHash = trimmedLine.substring(1).trim();
                    // Only a # followed by optional spaces and then Interfaces= counts; a line
                    // like "# see Interfaces=" is ignored even though it contains the key.
                    if (withoutHash.startsWith("Interfaces=")) {
                        String value = withoutHash.substring("Interfaces=".length()).trim();
                        if (!value.isEmpty()) {
                            commentedIP = value;
                            logger.debug("Found commented Interfaces: {}", commentedIP);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A read error keeps whatever was found before it, and the normal preference below
            // still applies.
            logger.debug("Error reading startUp.properties", e);
        }

        // Return uncommented IP if available, otherwise commented IP
        if (uncommentedIP != null) {
            return uncommentedIP;
        }
        return commentedIP;
    }

    /**
     * Reads taldadex.server.log and looks for the first 50 lines matching:
     * - "^Node IP:[ip]" pattern to get IP directly
     * - "^YYYY-MM-DD HH:MM:SS,mmm @S[name]" pattern to extract server name
     */
    private String getServerNameFromServerLog() {
        Path serverLogPath = Paths.get("logs/taldadex.server.log");
        if (!Files.exists(serverLogPath)) {
            logger.debug("taldadex.server.log not found at: {}", serverLogPath.toAbsolutePath());
            return null;
        }

        Pattern nodeIpPattern = Pattern.compile("^Node IP:([0-9.]+)");
        // Must match from the first column of the untrimmed line; the group starts at the S after
        // @ and runs over word characters.
        Pattern dateTimePattern = Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3} @(S[\\w_]+)");

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(serverLogPath.toFile())))) {

            String line;
            int lineCount = 0;
            int maxLines = 50;

            // readLine runs before the count check, so a 51st line is read but never examined; at
            // most 50 lines are tested. Within one line the Node IP form wins; across lines the
            // earliest matching line wins.
            while ((line = reader.readLine()) != null && lineCount < maxLines) {
                lineCount++;

                // Check for Node IP: pattern first (only check first 50 lines)
                Matcher nodeIpMatcher = nodeIpPattern.matcher(line.trim());
                // The Node IP test uses the trimmed line, so leading blanks are allowed there but
                // not for the timestamp pattern.
                if (nodeIpMatcher.find()) {
                    String ip = nodeIpMatcher.group(1);
                    String serverName = "S" + ip.replace(".", "_");
                    logger.debug("Found Node IP in server log header: {} -> {}", ip, serverName);
                    return serverName;
                }

                // Check for server name pattern
                Matcher dateTimeMatcher = dateTimePattern.matcher(line);
                if (dateTimeMatcher.find()) {
                    // Found the first occurrence of @S[name] after date/time - get server name
                    String serverName = dateTimeMatcher.group(1); // This includes the S prefix
                    // The captured group already includes its leading S, so no prefix is added.
                    return serverName;
                }
            }
        } catch (Exception e) {
            logger.debug("Error reading taldadex.server.log", e);
        }

        return null;
    }

    /**
     * Reads the first 50 lines of taldadex.agent.log and looks for lines matching:
     * ^Node IP:[ip]
     */
    private String getServerNameFromAgentLog() {
        Path agentLogPath = Paths.get("logs/taldadex.agent.log");
        if (!Files.exists(agentLogPath)) {
            logger.debug("taldadex.agent.log not found at: {}", agentLogPath.toAbsolutePath());
            return null;
        }

        Pattern nodeIpPattern = Pattern.compile("^Node IP:([0-9.]+)");

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(agentLogPath.toFile())))) {

            String line;
            int lineCount = 0;
            int maxLines = 50;
            while ((line = reader.readLine()) != null && lineCount < maxLines) {
                lineCount++;
                // Lines are trimmed before matching and at most 50 are examined, as in the server
                // log scan.
                Matcher matcher = nodeIpPattern.matcher(line.trim());
                if (matcher.find()) {
                    // Found the pattern - get the IP address
                    String ip = matcher.group(1);
                    String agentName = "A" + ip.replace(".", "_");
                    return agentName;
                }
            }
        } catch (Exception e) {
            logger.debug("Error reading taldadex.agent.log", e);
        }

        return null;
    }

    /**
     * Zips the collection directory into a tar.gz archive.
     * Uses ServiceRequestID as filename prefix if provided and valid.
     * The archive is created inside the baseOutputDir (not nested within the collection directory).
     *
     * @param serviceRequestID Reference number for filename prefix, or null for default
     * @return Path to the created archive file, or null if failed
     */
    public Path zipCollectionDirectory(String serviceRequestID) {
        return zipCollectionDirectory(serviceRequestID, null);
    }

    /**
     * Zips the collection directory into a tar.gz archive.
     * Uses ServiceRequestID and/or serverName for filename if provided.
     * Filename format: [ServiceRequestID_][serverName_]taldadex-scout[-timestamp].tar.gz
     * The archive is created inside the baseOutputDir (not nested within the collection directory).
     *
     * @param serviceRequestID Reference number for filename prefix, or null for default
     * @param serverName Detected server/agent name, or null if not detected
     * @return Path to the created archive file, or null if failed
     */
    public Path zipCollectionDirectory(String serviceRequestID, String serverName) {
        try {
            // Construct tar.gz filename
            String baseFileName = collectionDir.getFileName().toString();
            StringBuilder fileNameBuilder = new StringBuilder();

            // Add ServiceRequestID if provided and valid
            if (serviceRequestID != null && !serviceRequestID.trim().isEmpty() && isValidServiceRequestID(serviceRequestID)) {
                // Example: ID "12345" and server "S10_0_0_5" give
                // 12345_S10_0_0_5_taldadex-scout-<stamp>.tar.gz; without timestamps the dash and
                // stamp are absent. A blank or invalid ID is left out of the name, not rejected.
                fileNameBuilder.append(serviceRequestID).append("_");
                logger.debug("Using ServiceRequestID in tar.gz filename: {}", serviceRequestID);
            } else if (serviceRequestID != null && !serviceRequestID.trim().isEmpty()) {
                logger.debug("ServiceRequestID is invalid, not using in filename");
            }

            // Add serverName if provided
            if (serverName != null && !serverName.trim().isEmpty()) {
                // serverName is appended as given, without any check, so its characters go
                // straight into the file name.
                fileNameBuilder.append(serverName).append("_");
                logger.debug("Using serverName in tar.gz filename: {}", serverName);
            }

            // Add base filename and extension
            fileNameBuilder.append(baseFileName).append(".tar.gz");
            // The archive goes into baseOutputDir beside the collection directory, not inside it,
            // so tar never reads its own output.
            String tarFileName = fileNameBuilder.toString();

            // Create tar.gz archive in the baseOutputDir (not inside collection dir)
            Path tarFilePath = baseOutputDir.resolve(tarFileName);

            // -C switches tar into baseOutputDir, so entries in the archive start with the
            // collection directory's name rather than the full base path.
            logger.debug("Creating tar.gz archive: {}", tarFilePath);

            // Use tar command with gzip compression
            // -czf = create, gzip, file
            String command = String.format("tar -czf %s -C %s %s",
                    tarFilePath.toString(),
                    baseOutputDir.toString(),
                    collectionDir.getFileName().toString());

            // This string is only logged; the process below is built from the separate argument
            // list, so the two must be kept in step by hand.
            logger.debug("Executing tar command: {}", command);

            // Arguments are passed directly so no shell interprets them
            ProcessBuilder pb = new ProcessBuilder("tar", "-czf", tarFilePath.toString(),
                    "-C", baseOutputDir.toString(), collectionDir.getFileName().toString());
            // stderr is merged into stdout and that single stream is drained fully before waitFor,
            // so tar cannot stall on a full pipe buffer and its error text reaches the failure
            // log.
            pb.redirectErrorStream(true);
            Process process = pb.start();

            // Read output for logging
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }

            int exitCode = process.waitFor();

            // Both a zero exit code and an existing file are required; any other outcome, or an
            // exception such as an interrupt during waitFor, yields null.
            if (exitCode == 0 && Files.exists(tarFilePath)) {
                long tarSize = Files.size(tarFilePath);
                logger.debug("Tar.gz archive created successfully: {} ({} bytes, {} MB)",
                        tarFilePath,
                        tarSize,
                        tarSize / 1024.0 / 1024.0);
                return tarFilePath;
            } else {
                logger.debug("Failed to create tar.gz archive. Exit code: {}, Output: {}",
                        exitCode, output.toString());
                return null;
            }
        } catch (Exception e) {
            logger.debug("Failed to create tar.gz archive", e);
            return null;
        }
    }

    /**
     * Copies the archive file to the upload directory.
     *
     * @param archiveFilePath Path to the archive file to copy
     * @param uploadDirectory The upload directory path
     * @return Path to the copied file, or null if failed
     */
    public Path copyToUploadDirectory(Path archiveFilePath, String uploadDirectory) {
        try {
            Path uploadDir = Paths.get(uploadDirectory);

            // Create upload directory if it doesn't exist
            if (!Files.exists(uploadDir)) {
                Files.createDirectories(uploadDir);
                logger.debug("Created upload directory: {}", uploadDir.toAbsolutePath());
            }

            // Copy archive file to upload directory
            Path destPath = uploadDir.resolve(archiveFilePath.getFileName());
            // An existing file of the same name in the upload directory is overwritten.
            Files.copy(archiveFilePath, destPath, StandardCopyOption.REPLACE_EXISTING);

            long fileSize = Files.size(destPath);
            logger.debug("Archive file copied to upload directory: {} ({} bytes, {} MB)",
                    destPath.toAbsolutePath(),
                    fileSize,
                    fileSize / 1024.0 / 1024.0);

            return destPath;
        } catch (Exception e) {
            logger.debug("Failed to copy archive file to upload directory", e);
            return null;
        }
    }

    /**
     * Deletes an archive file.
     *
     * @param archiveFilePath Path to the archive file to delete
     * @return true if deletion was successful, false otherwise
     */
    public boolean deleteZipFile(Path archiveFilePath) {
        try {
            if (!Files.exists(archiveFilePath)) {
                // A missing file returns false without raising, the same as a failed delete.
                return false;
            }

            Files.delete(archiveFilePath);
            logger.debug("Deleted archive file: {}", archiveFilePath);
            return true;
        } catch (Exception e) {
            logger.debug("Failed to delete archive file: {}", archiveFilePath, e);
            return false;
        }
    }

    /**
     * Cleans up the staging directory used to create the archive file.
     *
     * @return true if cleanup was successful, false otherwise
     */
    public boolean cleanupStagingDirectory() {
        try {
            logger.debug("Cleaning up staging directory: {}", collectionDir.toAbsolutePath());

            // Recursively delete all files and subdirectories
            deleteDirectoryRecursively(collectionDir);

            // Reached even when single entries failed, since those failures are only logged; true
            // means the walk finished, not that the directory is gone.
            logger.debug("Staging directory cleaned up successfully");
            return true;
        } catch (Exception e) {
            logger.debug("Failed to cleanup staging directory", e);
            return false;
        }
    }

    /**
     * Recursively deletes a directory and all its contents.
     * Failures on single entries are logged and skipped.
     *
     * @param directory Directory to delete
     * @throws IOException if the directory tree cannot be walked
     */
    private void deleteDirectoryRecursively(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            // A missing directory counts as already cleaned up.
            return;
        }

        // Walk the directory tree and delete files/directories from deepest to shallowest
        // The stream holds open directory handles until it is closed.
        try (Stream<Path> paths = Files.walk(directory)) {
            paths
                .sorted((a, b) -> b.compareTo(a)) // Reverse order so directories are deleted after contents
                .forEach(path -> {
                    try {
                        // Paths come in reverse lexical order; a parent path is a prefix of its
                        // children and sorts before them, so reversed, every child is deleted before
                        // its directory. A failed entry is only logged, so the delete of its parent
                        // then fails too and is only logged.
                        Files.delete(path);
                        logger.debug("Deleted: {}", path);
                    } catch (IOException e) {
                        logger.debug("Failed to delete: {}", path, e);
                    }
                });
        }
    }
}
