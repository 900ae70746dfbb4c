// Stand-in for the SDK's ad servers (configs, analytics), for the tests and the example; not the
// real servers. A small HTTP server on 127.0.0.1 that answers from the request and from the files in
// stubs/resources/standin, whose URLs point back at it.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInAdServer {
    private final HttpServer server;
    private final String url;
    private final JSONObject configs;
    private final Map<String, Long> configTimestamps = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final List<JSONObject> analyticsEvents = new CopyOnWriteArrayList<>();
    private long nextTimestamp = 1_700_000_000_000L;

    private StandInAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            configs = new JSONObject(resource("standin/configs.json"));
        } catch (JSONException e) {
            throw new IOException("Malformed standin/configs.json", e);
        }
        for (String type : keys(configs)) configTimestamps.put(type, nextTimestamp++);
        server.createContext("/configs", exchange -> handle(exchange, this::configsReply));
        server.createContext("/analytics", exchange -> handle(exchange, this::analyticsReply));
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StandInAdServer start() throws IOException {
        StandInAdServer standIn = new StandInAdServer();
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's root, e.g. http://127.0.0.1:41234; the configs endpoint is url() + "/configs". */
    public String url() {
        return url;
    }

    /** The analytics requests posted so far, in order. */
    public List<JSONObject> analyticsEvents() {
        return new ArrayList<>(analyticsEvents);
    }

    /** For a test: answers the next {@code times} requests to the path with this HTTP status. */
    public synchronized void failNext(String path, int times, int status) {
        failures.put(path, new int[]{times, status});
    }

    /** For a test: serves this content for a config type from now on; null stops serving the type. */
    public synchronized void replaceConfig(String type, JSONObject content) throws JSONException {
        if (content == null) {
            configs.remove(type);
        } else {
            configs.put(type, new JSONObject(content.toString().replace("${SERVER}", url)));
        }
        configTimestamps.put(type, nextTimestamp++);
    }

    private interface Reply {
        String answer(JSONObject request) throws JSONException;
    }

    private void handle(HttpExchange exchange, Reply reply) throws IOException {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Integer failure = takeFailure(exchange.getHttpContext().getPath());
            if (failure != null) {
                status = failure;
                body = "{}";
            } else {
                body = reply.answer(request.isEmpty() ? new JSONObject() : new JSONObject(request));
            }
        } catch (JSONException e) {
            status = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Integer takeFailure(String path) {
        int[] failure = failures.get(path);
        if (failure == null || failure[0] <= 0) return null;
        failure[0]--;
        return failure[1];
    }

    /**
     * One entry per type asked for: 304 when the client already has the served version, 200 with the
     * content otherwise, 404 for a type this server has no content for.
     */
    private synchronized String configsReply(JSONObject request) throws JSONException {
        JSONArray asked = request.getJSONArray("configs");
        JSONArray entries = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject item = asked.getJSONObject(i);
            String type = item.getString("type");
            JSONObject entry = new JSONObject().put("type", type);
            if (!configs.has(type)) {
                entries.put(entry.put("status", 404).put("lastUpdatedTs", 0));
                continue;
            }
            long timestamp = configTimestamps.get(type);
            entry.put("lastUpdatedTs", timestamp);
            if (item.optLong("lastUpdatedTs", -1) == timestamp) {
                entry.put("status", 304);
            } else {
                entry.put("status", 200).put("content", configs.getJSONObject(type));
            }
            entries.put(entry);
        }
        return new JSONObject().put("configs", entries).toString();
    }

    private String analyticsReply(JSONObject request) {
        analyticsEvents.add(request);
        return "{}";
    }

    private String resource(String name) throws IOException {
        try (InputStream in = StandInAdServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing resource " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${SERVER}", url);
        }
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }
}
