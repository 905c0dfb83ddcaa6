package com.taldadex.util.collector;

import com.webaction.metaRepository.MetadataRepository;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * MDR (Metadata Repository) collector for exporting server configuration.
 *
 * <p>This collector uses Taldadex's MetadataRepository API to export the server
 * configuration as JSON.
 *
 * <h2>Output:</h2>
 * <ul>
 *   <li><strong>export.json:</strong> JSON export of Taldadex server configuration</li>
 * </ul>
 *
 * <h2>Configuration:</h2>
 * <p>Enable with: {@code ExportMDR=true}
 *
 * @see BaseCollector
 */
public class MDRCollector extends BaseCollector {

    // Configuration fields
    private boolean exportMDR;

    @Override
    public String getName() {
        return "MDRCollector";
    }

    @Override
    protected boolean determineEnabled() {
        // This collector is enabled only by this key, which defaults to false.
        exportMDR = getConfigBoolean("ExportMDR", false);
        return exportMDR;
    }

    @Override
    protected void performAdditionalValidation(List<String> issues) {
        // No additional validation; export failures are reported during collection
    }

    @Override
    public CollectionResult collect(Path outputDir) throws Exception {
        long startTime = System.currentTimeMillis();
        CollectionResult.Builder resultBuilder = new CollectionResult.Builder(getName());

        logger.debug("Starting MDR export using MetadataRepository.exportMetadataAsJson()");

        try {
            // Export MDR as JSON using MetadataRepository
            MetadataRepository mdr = MetadataRepository.getINSTANCE();
            String jsonExport = mdr.exportMetadataAsJson();

            // Null or empty output records a warning and writes no file.
            if (jsonExport != null && !jsonExport.isEmpty()) {
                Path exportJsonPath = outputDir.resolve("export.json");
                // Files.write with no options creates the file or truncates an existing
                // export.json.
                Files.write(exportJsonPath, jsonExport.getBytes(StandardCharsets.UTF_8));

                // The size is read back from disk. It counts UTF-8 bytes, which can exceed the
                // string length when the text has non-ASCII characters.
                long fileSize = Files.size(exportJsonPath);
                resultBuilder.addFile("export.json");
                resultBuilder.addMetadata("exportJsonSizeBytes", fileSize);

                logger.debug("MDR export successful: {} ({} bytes)", exportJsonPath, fileSize);

            } else {
                resultBuilder.addWarning("MDR export returned empty or null content");
            }

        } catch (Exception e) {
            logger.debug("MDR export failed", e);
            resultBuilder.addError("MDR export failed: " + e.getMessage());
        }

        long duration = System.currentTimeMillis() - startTime;
        resultBuilder.duration(duration);

        return resultBuilder.build();
    }
}
