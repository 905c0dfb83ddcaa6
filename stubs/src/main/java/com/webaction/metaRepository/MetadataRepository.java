package com.webaction.metaRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Stand-in for the streaming server's metadata repository. Its content is the JSON file named by
 * the system property taldadex.metadata; without that property the repository is empty.
 */
public class MetadataRepository {

    private static final MetadataRepository INSTANCE = new MetadataRepository();

    public static MetadataRepository getINSTANCE() {
        return INSTANCE;
    }

    /**
     * Exports the repository's metadata as JSON.
     */
    public String exportMetadataAsJson() throws IOException {
        String file = System.getProperty("taldadex.metadata");
        if (file == null) {
            return new JSONObject().toString();
        }
        return new JSONObject(Files.readString(Paths.get(file))).toString(2);
    }
}
