/*
 * Stand-in for the SDK's back ends: the push API, analytics events, rich pages, the inbox, the geofence batch API and
 * the ad network. One small server on the JDK's com.sun.net.httpserver, on ports 80 and 443 (TLS with
 * stubs/server.jks), bound to the address that the JVM's hosts file (stubs/hosts) gives the SDK's hosts. It keeps
 * what it is sent and answers from what it keeps, or from what a test or the example gave it through this class.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackEnd {

    public static final class Received {
        public final String method, host, path, query, authorization, body;

        Received(String method, String host, String path, String query, String authorization, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static BackEnd instance;

    private final List<Received> received = new ArrayList<Received>();
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final Map<String, String> pages = new HashMap<String, String>();
    private final Map<String, JSONArray> inbox = new HashMap<String, JSONArray>();
    private final Map<String, JSONObject> geofenceAnswers = new HashMap<String, JSONObject>();
    private final List<JSONObject> batches = new ArrayList<JSONObject>();

    public static synchronized BackEnd start() {
        if (instance == null) {
            try {
                instance = new BackEnd();
                instance.listen();
            } catch (Exception e) {
                instance = null;
                throw new IllegalStateException("the back-end replacement could not start", e);
            }
        }
        return instance;
    }

    private void listen() throws Exception {
        InetAddress address = InetAddress.getByName("api.pushservice.example");
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.jks")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.createContext(AD_NETWORK, this::handleAdNetwork);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    public synchronized List<Received> received(String pathPrefix) {
        List<Received> found = new ArrayList<Received>();
        for (Received r : received) {
            if (r.path.startsWith(pathPrefix)) {
                found.add(r);
            }
        }
        return found;
    }

    public synchronized void clear() {
        received.clear();
        events.clear();
        batches.clear();
    }

    public synchronized void failNext(String pathPrefix, int status) {
        failures.put(pathPrefix, status);
    }

    public synchronized JSONObject device(String id) {
        return devices.get(id);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(events);
    }

    public synchronized void givePage(String appId, String pageId, String url) {
        pages.put("/richpush/" + appId + "/" + pageId, url);
    }

    public synchronized void giveInboxMessage(String identifier, JSONObject message) {
        JSONArray messages = inbox.get(identifier);
        if (messages == null) {
            messages = new JSONArray();
            inbox.put(identifier, messages);
        }
        messages.put(message);
    }

    public synchronized void giveGeofenceAnswer(String applicationId, JSONObject answer) {
        geofenceAnswers.put(applicationId, answer);
    }

    public synchronized List<JSONObject> batches() {
        return new ArrayList<JSONObject>(batches);
    }

    /** Reads the request and keeps it. */
    private Received keep(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        Received request = new Received(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"),
                exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("Authorization"), bytes.toString(StandardCharsets.UTF_8));
        synchronized (this) {
            received.add(request);
        }
        return request;
    }

    /** The status given by failNext for this path, once. */
    private synchronized Integer takeFailure(String path) {
        for (Iterator<Map.Entry<String, Integer>> i = failures.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, Integer> entry = i.next();
            if (path.startsWith(entry.getKey())) {
                i.remove();
                return entry.getValue();
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received request = keep(exchange);
        String method = request.method;
        String path = request.path;
        String query = request.query;
        String body = request.body;
        int status = 200;
        String answer = "";
        synchronized (this) {
            Integer failure = takeFailure(path);
            try {
                if (failure != null) {
                    status = failure;
                } else if (path.startsWith("/devices/") && "PUT".equals(method)) {
                    String id = path.substring("/devices/".length());
                    JSONObject device = devices.get(id);
                    if (device == null) {
                        device = new JSONObject();
                        devices.put(id, device);
                    }
                    merge(device, new JSONObject(body));
                } else if (path.equals("/events") && "POST".equals(method)) {
                    JSONArray sent = new JSONObject(body).getJSONArray("events");
                    for (int i = 0; i < sent.length(); i++) {
                        events.add(sent.getJSONObject(i));
                    }
                } else if (path.startsWith("/richpush/")) {
                    String url = pages.get(path);
                    if (url == null) {
                        status = 404;
                    } else {
                        answer = new JSONObject().put("url", url).toString();
                    }
                } else if (path.startsWith("/inbox/")) {
                    JSONArray messages = inbox.get(path.substring("/inbox/".length()));
                    answer = (messages == null ? new JSONArray() : messages).toString();
                } else if (path.equals("/api/batch.json")) {
                    JSONObject batch = new JSONObject(body);
                    batches.add(batch);
                    JSONObject given = geofenceAnswers.get(batch.optString("application_id"));
                    if (given == null) {
                        status = 400;
                        answer = new JSONObject().put("error", "unknown application_id").toString();
                    } else {
                        answer = given.toString();
                    }
                }
            } catch (JSONException e) {
                status = 400;
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Ad network (in-app ads). The ad network's hosts (panel, staging, static) serve everything under /network-node/:
    // the API under /network-node/api/ (R1Defines.R1_ENGAGE_SERVER) and the static pages under /network-node/sdk/.
    // A plain stand-in: it serves what a test or the example gave it below and keeps every request (received(),
    // clear() and failNext() work here as above).
    //   POST .../v4/list/banner|interstitial|video, .../v3/list/offerwall -> {"offers":[...],"info":{"offerCount":n}}
    //   POST .../v4/notify/impression/{type}                              -> kept, answers {}
    //   GET  <a given click path>?...&trackId=..                          -> {"sid","url","params"}
    //   GET  .../v4/check?sid=..&sid=..                                   -> {"result":"ok","info":{"sidList":[...]}}
    //   POST .../v4/mediation                                             -> the rules given
    //   GET  <a given static page path>                                   -> the page given
    // Anything else under /network-node/ answers 404.
    // ---------------------------------------------------------------------------------------------------------------

    private static final String AD_NETWORK = "/network-node/";

    private final Map<String, JSONObject> offerLists = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> clickAnswers = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> sidStatuses = new HashMap<String, JSONObject>();
    private final Map<String, String> staticPageTypes = new HashMap<String, String>();
    private final Map<String, byte[]> staticPages = new HashMap<String, byte[]>();
    private JSONObject mediationRules;

    /** The list of an ad type (banner, interstitial, offerwall, video): the offers ({adId, adUrl, adClickUrl}; left
     *  out of the answer when null) and the offer count; a type not given answers no offers. */
    public synchronized void giveOffers(String type, JSONArray offers, int offerCount) {
        try {
            JSONObject list = new JSONObject().put("info", new JSONObject().put("offerCount", offerCount));
            if (offers != null) {
                list.put("offers", offers);
            }
            offerLists.put(type, list);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A GET of the click url with that path (an offer's adClickUrl, under /network-node/) answers the sid, url and
     *  params (null ones as JSON null). */
    public synchronized void giveClick(String path, String sid, String url, String params) {
        try {
            clickAnswers.put(path, new JSONObject().put("sid", sid).put("url", url == null ? JSONObject.NULL : url)
                    .put("params", params == null ? JSONObject.NULL : params));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The status (completed, pending, rejected, expired) the check answers for a sid; sids not given are left out
     *  of the answer. */
    public synchronized void giveSidStatus(String sid, String status, String trackId, int reward) {
        try {
            sidStatuses.put(sid, new JSONObject().put("sid", sid).put("status", status).put("trackId", trackId)
                    .put("reward", reward));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The mediation rules: for each ad type the networks in order, e.g. {"banner":["othernet","engage"]}. */
    public synchronized void giveMediationRules(JSONObject rules) {
        mediationRules = rules;
    }

    /** A page (or picture) under /network-node/, e.g. /network-node/sdk/v3_3/offerwall.html. */
    public synchronized void giveStaticPage(String path, String contentType, byte[] content) {
        staticPageTypes.put(path, contentType);
        staticPages.put(path, content);
    }

    private void handleAdNetwork(HttpExchange exchange) throws IOException {
        Received request = keep(exchange);
        String method = request.method;
        String path = request.path;
        String query = request.query;
        String body = request.body;
        int status = 200;
        String type = "application/json";
        byte[] out = new byte[0];
        synchronized (this) {
            Integer failure = takeFailure(path);
            String last = path.substring(path.lastIndexOf('/') + 1);
            try {
                String answer = null;
                if (failure != null) {
                    status = failure;
                } else if (path.contains("/list/") && "POST".equals(method)) {
                    JSONObject list = offerLists.get(last);
                    answer = (list != null ? list : new JSONObject().put("offers", new JSONArray())
                            .put("info", new JSONObject().put("offerCount", 0))).toString();
                } else if (path.contains("/notify/impression/") && "POST".equals(method)) {
                    answer = "{}";
                } else if (path.endsWith("/check") && "GET".equals(method)) {
                    JSONArray sidList = new JSONArray();
                    for (String pair : (query == null ? "" : query).split("&")) {
                        if (pair.startsWith("sid=")) {
                            String asked = java.net.URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                            JSONObject sid = sidStatuses.get(asked);
                            if (sid != null) {
                                sidList.put(sid);
                            }
                        }
                    }
                    answer = new JSONObject().put("result", "ok").put("info", new JSONObject().put("sidList", sidList))
                            .toString();
                } else if (path.endsWith("/mediation") && mediationRules != null) {
                    answer = mediationRules.toString();
                } else if (clickAnswers.containsKey(path) && "GET".equals(method)) {
                    answer = clickAnswers.get(path).toString();
                } else if (staticPages.containsKey(path) && "GET".equals(method)) {
                    type = staticPageTypes.get(path);
                    out = staticPages.get(path);
                } else {
                    status = 404;
                }
                if (answer != null) {
                    out = answer.getBytes(StandardCharsets.UTF_8);
                }
            } catch (JSONException e) {
                status = 400;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** A PUT carries the changed fields alone, nested ones too (device, app, user): they replace those kept. */
    private static void merge(JSONObject kept, JSONObject changed) throws JSONException {
        for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = changed.get(key);
            if (value instanceof JSONObject && kept.opt(key) instanceof JSONObject) {
                merge(kept.getJSONObject(key), (JSONObject) value);
            } else {
                kept.put(key, value);
            }
        }
    }
}
