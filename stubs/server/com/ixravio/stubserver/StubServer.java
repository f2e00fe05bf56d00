// Stand-in for the calling and logging server (which cannot be had): answers the app's requests from data.json on loopback.
package com.ixravio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The calling server (service URL + "calling/") and the logging server (logging URL) in one
 * loopback HTTP server. Devices are found by the device id of the request path, the directory by
 * extension and SIP domain (or by a person's contact id); sessions and checkpoint reports are kept
 * in memory.
 */
public class StubServer {

    /** Answer of a v2 device request for a known device. */
    public static final int DEVICE_PROVISIONED = 1055;
    /** Answer of a v2 device request for an unknown device: registered but not provisioned. */
    public static final int DEVICE_NOT_PROVISIONED = 1051;
    /** Error code of a v1 device request for an unknown device. */
    public static final String DEVICE_NOT_FOUND = "1001";
    /** Error code of a session request for an unknown person. */
    public static final String PERSONNEL_NOT_FOUND = "3001";

    private static final String DEVICE = "/([^/]+)/([^/]+)/([^/]+)$";
    private static final Pattern V2_DEVICE = Pattern.compile("/calling/v2/device" + DEVICE);
    private static final Pattern V1_DEVICE = Pattern.compile("/calling/v1/device" + DEVICE);
    private static final Pattern EMERGENCY = Pattern.compile("/calling/v1/device/contact/emergency" + DEVICE);
    private static final Pattern CALLER_ID = Pattern.compile("/calling/v1/calling/information/callerId$");
    private static final Pattern SESSION = Pattern.compile("/calling/v1/device/session$");
    private static final Pattern CHECKPOINT_REPORT = Pattern.compile("/logs/v1/device/checkpointreport$");

    private final JsonObject devices;
    private final JsonArray directory;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<JsonObject> checkpointReports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /**
     * Loads data.json from the root of the class path.
     *
     * @param port the loopback port to listen on, 0 for a free one
     */
    public StubServer(int port) throws IOException {
        this(new InputStreamReader(StubServer.class.getResourceAsStream("/data.json"), StandardCharsets.UTF_8), port);
    }

    /**
     * @param dataFile the provisioning data, e.g. stubs/server/data.json
     * @param port the loopback port to listen on, 0 for a free one
     */
    public StubServer(Path dataFile, int port) throws IOException {
        this(Files.newBufferedReader(dataFile, StandardCharsets.UTF_8), port);
    }

    private StubServer(Reader data, int port) throws IOException {
        try (Reader reader = data) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            devices = root.getAsJsonObject("devices");
            directory = root.getAsJsonArray("directory");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the URL to put in config.json as both serviceURL and loggingURL */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** @return the checkpoint reports received so far, oldest first */
    public List<JsonObject> getCheckpointReports() {
        return new ArrayList<>(checkpointReports);
    }

    /** @return the current sessions: personnel contact id by device contact id */
    public Map<String, String> getSessions() {
        return new HashMap<>(sessions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        Matcher device;
        if ((device = V2_DEVICE.matcher(path)).find() && method.equals("POST")) {
            JsonObject known = devices.getAsJsonObject(decode(device.group(3)));
            JsonObject answer = new JsonObject();
            if (known != null) {
                answer.addProperty("responseCode", DEVICE_PROVISIONED);
                answer.addProperty("responseDisplay", "Device provisioned");
                answer.add("device", copy(known, "name", "contactId", "extension", "owningEntityName",
                        "connectionInfo", "customVoiceConfiguration"));
            } else {
                answer.addProperty("responseCode", DEVICE_NOT_PROVISIONED);
                answer.addProperty("responseDisplay", "Device registered but not provisioned");
            }
            send(exchange, 200, answer);
        } else if ((device = EMERGENCY.matcher(path)).find() && method.equals("GET")) {
            JsonObject known = devices.getAsJsonObject(decode(device.group(3)));
            if (known == null || known.getAsJsonArray("emergencyContacts").isEmpty()) {
                send(exchange, 204, null);
            } else {
                JsonObject list = copy(known, "owningEntityName", "owningEntityType");
                list.add("deviceEmergencyContacts", known.get("emergencyContacts"));
                JsonObject answer = new JsonObject();
                answer.add("deviceEmergencyContactList", list);
                send(exchange, 200, answer);
            }
        } else if ((device = V1_DEVICE.matcher(path)).find() && method.equals("GET")) {
            JsonObject known = devices.getAsJsonObject(decode(device.group(3)));
            if (known != null) {
                send(exchange, 200, copy(known, "name", "contactId", "extension", "owningEntityName", "connectionInfo"));
            } else {
                JsonObject error = new JsonObject();
                error.addProperty("errorCode", DEVICE_NOT_FOUND);
                send(exchange, 404, error);
            }
        } else if (CALLER_ID.matcher(path).find() && method.equals("GET")) {
            Map<String, String> query = query(exchange);
            JsonObject entry = findInDirectory("extension", query.get("extension"), query.get("sipDomain"));
            send(exchange, entry == null ? 204 : 200,
                    entry == null ? null : copy(entry, "display", "extension", "dataServerName", "sipDomain"));
        } else if (SESSION.matcher(path).find() && method.equals("POST")) {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String personnelContactId = body.get("personnelContactId").getAsString();
            JsonObject person = findInDirectory("contactId", personnelContactId, null);
            if (person == null) {
                JsonObject error = new JsonObject();
                error.addProperty("errorCode", PERSONNEL_NOT_FOUND);
                error.addProperty("errorMessage", "No personnel with contact id " + personnelContactId);
                send(exchange, 404, error);
            } else {
                sessions.put(body.get("deviceContactId").getAsString(), personnelContactId);
                JsonObject callerId = new JsonObject();
                callerId.add("forwardingExtension", person.get("extension"));
                callerId.add("deviceName", person.get("display"));
                callerId.add("sipDomain", person.get("sipDomain"));
                send(exchange, 200, callerId);
            }
        } else if (SESSION.matcher(path).find() && method.equals("DELETE")) {
            sessions.remove(query(exchange).get("deviceContactId"));
            send(exchange, 204, null);
        } else if (CHECKPOINT_REPORT.matcher(path).find() && method.equals("POST")) {
            checkpointReports.add(JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject());
            send(exchange, 204, null);
        } else {
            send(exchange, 404, null);
        }
    }

    /** Finds the directory entry whose field has the value, and whose SIP domain matches if one is given. */
    private JsonObject findInDirectory(String field, String value, String sipDomain) {
        for (JsonElement element : directory) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.has(field) && entry.get(field).getAsString().equals(value)
                    && (sipDomain == null || sipDomain.equalsIgnoreCase(entry.get("sipDomain").getAsString()))) {
                return entry;
            }
        }
        return null;
    }

    private static JsonObject copy(JsonObject source, String... fields) {
        JsonObject copy = new JsonObject();
        for (String field : fields) {
            if (source.has(field)) {
                copy.add(field, source.get(field).deepCopy());
            }
        }
        return copy;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
                        equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /**
     * Runs the server until the process ends.
     *
     * @param args the port (default 0, a free one) and the data file (default stubs/server/data.json)
     */
    public static void main(String[] args) throws IOException {
        StubServer stubServer = new StubServer(Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json"),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stubServer.start();
        System.out.println("Stub server listening on " + stubServer.getBaseUrl());
    }
}
