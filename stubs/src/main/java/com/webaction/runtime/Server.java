package com.webaction.runtime;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.webaction.metaRepository.MetadataRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the streaming server, not a rebuild of it: a JVM that answers the commands of the
 * REST API on localhost:9080 from the metadata of MetadataRepository (the JSON file named by the
 * system property taldadex.metadata), for the token in the system property taldadex.token. It
 * runs until it is stopped.
 */
public class Server {

    private static final String API_PATH = "/api/v2/tungsten";

    private final JSONObject metadata;
    private final String token;

    private Server(JSONObject metadata, String token) {
        this.metadata = metadata;
        this.token = token;
    }

    public static void main(String[] args) throws Exception {
        JSONObject metadata = new JSONObject(MetadataRepository.getINSTANCE().exportMetadataAsJson());
        Server server = new Server(metadata, System.getProperty("taldadex.token"));

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9080), 0);
        http.createContext(API_PATH, server::handle);
        http.start();
        System.out.println("Server stand-in listening on http://localhost:9080" + API_PATH);
    }

    /**
     * Answers one command: 401 for another token, 400 for an unknown command or name, else 200
     * with a JSON array holding one result object (a zip for EXPORT APPLICATION ALL).
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("authorization");
            if (token == null || !("TALDADEX-TOKEN " + token).equals(authorization)) {
                send(exchange, 401, "text/plain", "Invalid token".getBytes(StandardCharsets.UTF_8));
                return;
            }

            String command = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String text = command.endsWith(";") ? command.substring(0, command.length() - 1).trim() : command;

            if (text.equalsIgnoreCase("EXPORT APPLICATION ALL")) {
                send(exchange, 200, "application/zip", exportApplications());
                return;
            }

            Object output = answer(text);
            if (output == null) {
                send(exchange, 400, "text/plain", ("Unknown command or name: " + command).getBytes(StandardCharsets.UTF_8));
                return;
            }

            JSONObject result = new JSONObject()
                .put("command", command)
                .put("executionStatus", "Success")
                .put("output", output);
            send(exchange, 200, "application/json", new JSONArray().put(result).toString(2).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The output of a command, or null where the command or the name it asks for is unknown.
     */
    private Object answer(String text) {
        JSONArray applications = metadata.optJSONArray("applications", new JSONArray());
        JSONArray nodes = metadata.optJSONArray("taldadexClusterNodes", new JSONArray());

        switch (text) {
            case "list types":
                return metadata.optJSONArray("types", new JSONArray());
            case "list components":
                JSONArray components = new JSONArray();
                listComponents(applications, components);
                return components;
            case "mon":
                return new JSONObject()
                    .put("taldadexApplications", statusOf(applications))
                    .put("taldadexClusterNodes", nodes);
            case "mon server":
                MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                return new JSONObject()
                    .put("heapUsedBytes", heap.getUsed())
                    .put("heapMaxBytes", heap.getMax())
                    .put("threadCount", ManagementFactory.getThreadMXBean().getThreadCount())
                    .put("uptimeMs", ManagementFactory.getRuntimeMXBean().getUptime());
            case "status application":
                return statusOf(applications);
            default:
                break;
        }

        String[] words = text.split("\\s+", 2);
        if (words.length == 2) {
            switch (words[0]) {
                case "mon":
                case "describe":
                    return find(applications, "fullName", words[1]);
                case "status":
                    return find(nodes, "name", words[1]);
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Full name and status of each application.
     */
    private static JSONArray statusOf(JSONArray applications) {
        JSONArray statuses = new JSONArray();
        for (int i = 0; i < applications.length(); i++) {
            JSONObject application = applications.getJSONObject(i);
            statuses.put(new JSONObject()
                .put("fullName", application.getString("fullName"))
                .put("status", application.optString("status")));
        }
        return statuses;
    }

    /**
     * Adds the full name and entity type of each entry, and of the components inside it.
     */
    private static void listComponents(JSONArray entries, JSONArray components) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            components.put(new JSONObject()
                .put("fullName", entry.getString("fullName"))
                .put("entityType", entry.optString("entityType")));
            listComponents(children(entry), components);
        }
    }

    /**
     * The entry whose key holds the name, searched among the entries and the components inside
     * them; null where none has it.
     */
    private static JSONObject find(JSONArray entries, String key, String name) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (name.equals(entry.optString(key))) {
                return entry;
            }
            JSONObject found = find(children(entry), key, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The components of an application, or of a flow.
     */
    private static JSONArray children(JSONObject entry) {
        JSONArray children = entry.optJSONArray("applicationComponents");
        return children != null ? children : entry.optJSONArray("flowComponents", new JSONArray());
    }

    /**
     * A zip with one entry per application, named after it, holding its TQL text.
     */
    private byte[] exportApplications() throws IOException {
        JSONArray applications = metadata.optJSONArray("applications", new JSONArray());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < applications.length(); i++) {
                JSONObject application = applications.getJSONObject(i);
                zip.putNextEntry(new ZipEntry(application.getString("fullName") + ".tql"));
                zip.write(application.optString("tql").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
