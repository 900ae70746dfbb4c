// Stand-in for the SDK's ad servers (configs, analytics, bids, trackers), for the tests and the
// example; not the real servers. A small HTTP server on 127.0.0.1 that answers from the request and
// from the files in stubs/resources/standin, whose URLs point back at it.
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
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInAdServer {
    private final HttpServer server;
    private final String url;
    private final JSONObject configs;
    private final Map<String, Long> configTimestamps = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final Map<String, Long> delays = new HashMap<>();
    private final List<JSONObject> analyticsEvents = new CopyOnWriteArrayList<>();
    private final List<JSONObject> bidRequests = new CopyOnWriteArrayList<>();
    private final List<String> trackerHits = new CopyOnWriteArrayList<>();
    private final JSONObject adUnits;
    private long nextTimestamp = 1_700_000_000_000L;

    private StandInAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            configs = new JSONObject(resource("standin/configs.json"));
            adUnits = new JSONObject(resource("standin/adunits.json"));
        } catch (JSONException e) {
            throw new IOException("Malformed stand-in file", e);
        }
        for (String type : keys(configs)) configTimestamps.put(type, nextTimestamp++);
        server.createContext("/configs", exchange -> handle(exchange, this::configsReply));
        server.createContext("/analytics", exchange -> handle(exchange, this::analyticsReply));
        server.createContext("/bid", exchange -> handle(exchange, this::bidReply));
        server.createContext("/mraid.js", exchange -> serveFile(exchange, "standin/mraid.js"));
        server.createContext("/media/", exchange ->
                serveFile(exchange, "standin" + exchange.getRequestURI().getPath()));
        server.createContext("/track", exchange -> {
            trackerHits.add(exchange.getRequestURI().toString());
            handle(exchange, request -> "{}");
        });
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

    /** The bid requests received so far, in order. */
    public List<JSONObject> bidRequests() {
        return new ArrayList<>(bidRequests);
    }

    /** The tracker URLs requested so far (path and query), in order. */
    public List<String> trackerHits() {
        return new ArrayList<>(trackerHits);
    }

    /** For a test: answers the next {@code times} requests to the path with this HTTP status. */
    public synchronized void failNext(String path, int times, int status) {
        failures.put(path, new int[]{times, status});
    }

    /** For a test: holds the next answer to the path for this many milliseconds before sending it. */
    public synchronized void delayNext(String path, long millis) {
        delays.put(path, millis);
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

    /** For a test: serves this ad unit, shaped as an entry of adunits.json, from now on. */
    public synchronized void putAdUnit(String adUnitId, JSONObject unit) throws JSONException {
        adUnits.put(adUnitId, unit);
    }

    private interface Reply {
        String answer(JSONObject request) throws JSONException, IOException;
    }

    /** Thrown by a reply that has nothing to serve: the server answers 204 No Content. */
    private static final class NoFill extends IOException {
    }

    private void handle(HttpExchange exchange, Reply reply) throws IOException {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Integer failure = takeFailure(exchange.getHttpContext().getPath());
            Long delay;
            synchronized (this) {
                delay = delays.remove(exchange.getHttpContext().getPath());
            }
            if (delay != null) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (failure != null) {
                status = failure;
                body = "{}";
            } else {
                body = reply.answer(request.isEmpty() ? new JSONObject() : new JSONObject(request));
            }
        } catch (JSONException e) {
            status = 400;
            body = "{}";
        } catch (NoFill e) {
            status = 204;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Serves a file of stubs/resources as it is (VAST XML with ${SERVER} replaced, so that wrappers
     * and trackers point back here), or 404 when there is none.
     */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] bytes;
        try (InputStream in = StandInAdServer.class.getClassLoader().getResourceAsStream(name)) {
            bytes = in == null ? null : in.readAllBytes();
        }
        if (bytes != null && name.endsWith(".xml")) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("${SERVER}", url).getBytes(StandardCharsets.UTF_8);
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = name.endsWith(".js") ? "application/javascript" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".xml") ? "application/xml" : "text/html";
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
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

    /**
     * The ads of the requested ad unit, in the file's order. A header bidder's ad is served only when
     * the request carries that network's bid token, with its markup Base64-encoded; a file named by
     * markupFile becomes the creative's markup. An unknown ad unit, or a banner size the unit does
     * not serve, is a no-fill.
     */
    private String bidReply(JSONObject request) throws JSONException, IOException {
        bidRequests.add(request);
        String adUnitId = request.getJSONObject("ext").getJSONObject("sdk").getString("adUnitId");
        JSONObject unit = adUnits.optJSONObject(adUnitId);
        if (unit == null) throw new NoFill();
        JSONObject size = unit.optJSONObject("size");
        JSONObject asked = request.optJSONObject("adSize");
        if (size != null && (asked == null || asked.optInt("width") != size.getInt("width")
                || asked.optInt("height") != size.getInt("height"))) {
            throw new NoFill();
        }
        JSONObject tokens = request.getJSONObject("ext").optJSONObject("tpnsdks");
        JSONArray ads = new JSONArray();
        JSONArray unitAds = unit.getJSONArray("ads");
        for (int i = 0; i < unitAds.length(); i++) {
            JSONObject ad = new JSONObject(unitAds.getJSONObject(i).toString());
            String network = ad.getString("networkId");
            if (ad.has("markup")) {
                JSONObject bidder = tokens == null ? null : tokens.optJSONObject(network);
                if (bidder == null || bidder.optString("bidtoken").isEmpty()) continue;
                String markup = (String) ad.remove("markup");
                ad.getJSONObject("creative").put("pubContent",
                        Base64.getEncoder().encodeToString(markup.getBytes(StandardCharsets.UTF_8)));
            }
            if (ad.has("markupFile")) {
                ad.getJSONObject("creative").put("pubContent", resource("standin/" + ad.remove("markupFile")));
            }
            ads.put(ad.put("trackers", trackers(adUnitId, network)).put("impressionData", impressionData(unit, adUnitId, ad, i)));
        }
        if (ads.length() == 0) throw new NoFill();
        return new JSONObject()
                .put("requestId", UUID.randomUUID().toString())
                .put("refreshConfig", false)
                .put("noAdFillEventUrl", url + "/track/noAdFill?adUnit=" + adUnitId + "&reason=$DROP_REASON")
                .put("auctionTimeout", unit.optLong("auctionTimeout", 10_000))
                .put("auctionTimeoutSource", "standin")
                .put("ads", ads)
                .put("rewardedVideo", unit.optBoolean("rewardedVideo", false))
                .putOpt("rewards", unit.optJSONObject("rewards"))
                .toString();
    }

    private static final String[] TRACKED_EVENTS =
            {"networkLoad", "networkFill", "networkNoFill", "adFill", "bidLoss", "impression", "click"};

    /** One URL per tracked event, back to this server, carrying every macro the SDK replaces. */
    private JSONObject trackers(String adUnitId, String network) throws JSONException {
        JSONObject trackers = new JSONObject();
        for (String event : TRACKED_EVENTS) {
            trackers.put(event, new JSONArray().put(url + "/track/" + event + "?adUnit=" + adUnitId
                    + "&network=" + network + "&nl=$NETWORK_LATENCY&al=$AUCTION_LATENCY&ll=$LOAD_LATENCY"
                    + "&rl=$RENDER_LATENCY&dr=$DROP_REASON&dd=$DROP_DESCRIPTOR&cr=$CR_ID&imp=$IMP"));
        }
        return trackers;
    }

    private JSONObject impressionData(JSONObject unit, String adUnitId, JSONObject ad, int index) throws JSONException {
        JSONObject creative = ad.optJSONObject("creative");
        return new JSONObject()
                .put("id", adUnitId + "-" + index)
                .put("network_name", ad.getString("networkId"))
                .put("network_placement_id", ad.optString("lineItemId", "s2s"))
                .put("ad_unit_name", adUnitId)
                .put("ad_unit_id", adUnitId)
                .put("ad_unit_format", unit.getString("format"))
                .put("country", "US")
                .put("precision", "exact")
                .put("tier_name", "standin")
                .put("app_version", "1.0")
                .put("currency", "USD")
                .put("publisher_revenue", ad.optDouble("revenue", 0.01))
                .put("line_item_id", ad.optString("lineItemId", "s2s"))
                .put("line_item_name", ad.optString("lineItemId", "s2s"))
                .put("line_item_type", ad.optBoolean("s2s") ? "s2s" : "network")
                .putOpt("creative_id", creative == null ? null : creative.optString("creativeId", null));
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
