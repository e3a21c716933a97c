// Stand-in for the app's backend server (the HTTP+JSON API that core.proxy.ApiClient, the use cases,
// ApiManager and ServerConfigManager call). Serves its data file backend/backend-data.json, on loopback only.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints (JSON unless told):
 * <pre>
 * GET  /api/config              data.config
 * GET  /api/app-config          data.appConfig
 * GET  /api/notices             {"list":[notice...],"unread":n,"urgent":first unread urgent notice or null}
 * POST /api/notices/read        body {"id":"n1"} (no id: all) -> {"unread":n}; unknown id -> 404 {"code":-50,"message":...}
 * GET  /api/update?versionCode=N {"update":{type,url,name,message,announcement}} when data.update.latestVersionCode > N, else {"update":null}
 * POST /api/logs?id=X           body: the log text -> {"id":X,"size":bytes,"announcement":...,"logLevel":...} (data.logUpload)
 * POST /api/reports/connected   body {"connected":true} -> {"count":n}
 * POST /api/reports/alive       body: the session values -> {"count":n}
 * GET  /api/lines               data.lineList with an ETag; If-None-Match with the same tag -> 304
 * GET  /api/network-mode        {"mode":data.networkMode}
 * GET  /api/server-config       data.serverConfig
 * </pre>
 * URLs in the data that start with "/" are answered resolved against this server's own address.
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String DATA_RESOURCE = "backend/backend-data.json";
    private static final String DATA_FILE = "stubs/backend/backend-data.json";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One uploaded log file. */
    public static final class UploadedLog {
        public final String id;
        public final String content;
        public final long time;

        UploadedLog(String id, String content, long time) {
            this.id = id;
            this.content = content;
            this.time = time;
        }
    }

    private final HttpServer server;
    private final JsonObject data;
    private final List<UploadedLog> uploadedLogs = new ArrayList<>();
    private final List<JsonObject> connectedReports = new ArrayList<>();
    private final List<JsonObject> aliveLogs = new ArrayList<>();

    private BackendServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /** Runs the stand-in: {@code BackendServer [port]} (default 8089), on 127.0.0.1 until the process ends. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = start(port);
        System.out.println("backend stand-in listening on " + backend.baseUrl());
    }

    /** Starts a server with fresh state from the data file on the loopback address; port 0 takes any free port. */
    public static BackendServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            BackendServer backend = new BackendServer(http, loadData());
            http.createContext("/", backend::handle);
            http.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject loadData() throws IOException {
        InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(DATA_RESOURCE);
        if (in == null) {
            in = new FileInputStream(DATA_FILE);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the app's base-URL setting ("api_base_url") is pointed at. */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The data being served (live: a change applies to the next request). */
    public synchronized JsonObject data() {
        return data;
    }

    public synchronized List<UploadedLog> uploadedLogs() {
        return new ArrayList<>(uploadedLogs);
    }

    public synchronized List<JsonObject> connectedReports() {
        return new ArrayList<>(connectedReports);
    }

    public synchronized List<JsonObject> aliveLogs() {
        return new ArrayList<>(aliveLogs);
    }

    public synchronized int unreadCount() {
        int unread = 0;
        for (JsonElement e : data.getAsJsonArray("notices")) {
            if (!e.getAsJsonObject().get("read").getAsBoolean()) {
                unread++;
            }
        }
        return unread;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            synchronized (this) {
                switch (route) {
                    case "GET /api/config":
                        sendJson(ex, 200, data.get("config"));
                        break;
                    case "GET /api/app-config":
                        sendJson(ex, 200, data.get("appConfig"));
                        break;
                    case "GET /api/notices":
                        sendJson(ex, 200, notices());
                        break;
                    case "POST /api/notices/read":
                        readNotice(ex);
                        break;
                    case "GET /api/update":
                        sendJson(ex, 200, update(ex));
                        break;
                    case "POST /api/logs":
                        uploadLog(ex);
                        break;
                    case "POST /api/reports/connected":
                        connectedReports.add(readJson(ex));
                        sendJson(ex, 200, count(connectedReports.size()));
                        break;
                    case "POST /api/reports/alive":
                        aliveLogs.add(readJson(ex));
                        sendJson(ex, 200, count(aliveLogs.size()));
                        break;
                    case "GET /api/lines":
                        lines(ex);
                        break;
                    case "GET /api/network-mode":
                        JsonObject mode = new JsonObject();
                        mode.add("mode", data.get("networkMode"));
                        sendJson(ex, 200, mode);
                        break;
                    case "GET /api/server-config":
                        JsonObject serverConfig = data.getAsJsonObject("serverConfig").deepCopy();
                        serverConfig.addProperty("upgradeUrl", resolve(ex, serverConfig.get("upgradeUrl").getAsString()));
                        sendJson(ex, 200, serverConfig);
                        break;
                    default:
                        send(ex, 404, "text/plain; charset=utf-8", "not found: " + route);
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain; charset=utf-8", "bad request: " + e);
        } finally {
            ex.close();
        }
    }

    private JsonObject notices() {
        JsonArray list = data.getAsJsonArray("notices");
        JsonElement urgent = JsonNull.INSTANCE;
        for (JsonElement e : list) {
            JsonObject notice = e.getAsJsonObject();
            if (urgent.isJsonNull() && !notice.get("read").getAsBoolean()
                    && notice.has("urgent") && notice.get("urgent").getAsBoolean()) {
                urgent = notice;
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("list", list);
        reply.addProperty("unread", unreadCount());
        reply.add("urgent", urgent);
        return reply;
    }

    private void readNotice(HttpExchange ex) throws IOException {
        JsonObject body = readJson(ex);
        JsonElement id = body.get("id");
        boolean found = false;
        for (JsonElement e : data.getAsJsonArray("notices")) {
            JsonObject notice = e.getAsJsonObject();
            if (id == null || id.isJsonNull() || id.getAsString().equals(notice.get("id").getAsString())) {
                notice.addProperty("read", true);
                found = true;
            }
        }
        if (!found && id != null && !id.isJsonNull()) {
            JsonObject error = new JsonObject();
            error.addProperty("code", -50);
            error.addProperty("message", "notice not found: " + id.getAsString());
            sendJson(ex, 404, error);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("unread", unreadCount());
        sendJson(ex, 200, reply);
    }

    private JsonObject update(HttpExchange ex) {
        String versionCode = query(ex).get("versionCode");
        int clientVersion = versionCode == null ? 0 : Integer.parseInt(versionCode);
        JsonObject update = data.getAsJsonObject("update");
        JsonObject reply = new JsonObject();
        if (update.get("latestVersionCode").getAsInt() > clientVersion) {
            JsonObject info = new JsonObject();
            info.add("type", update.get("type"));
            info.addProperty("url", resolve(ex, update.get("url").getAsString()));
            info.add("name", update.get("name"));
            info.add("message", update.get("message"));
            info.add("announcement", update.get("announcement"));
            reply.add("update", info);
        } else {
            reply.add("update", JsonNull.INSTANCE);
        }
        return reply;
    }

    private void uploadLog(HttpExchange ex) throws IOException {
        String id = query(ex).get("id");
        if (id == null || id.isEmpty()) {
            send(ex, 400, "text/plain; charset=utf-8", "missing id");
            return;
        }
        byte[] body = readBody(ex);
        uploadedLogs.add(new UploadedLog(id, new String(body, StandardCharsets.UTF_8), System.currentTimeMillis()));
        JsonObject logUpload = data.getAsJsonObject("logUpload");
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("size", body.length);
        reply.add("announcement", logUpload.get("announcement"));
        reply.add("logLevel", logUpload.get("logLevel"));
        sendJson(ex, 200, reply);
    }

    private void lines(HttpExchange ex) throws IOException {
        String body = GSON.toJson(data.get("lineList"));
        String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    private static JsonObject count(int n) {
        JsonObject reply = new JsonObject();
        reply.addProperty("count", n);
        return reply;
    }

    /** A URL starting with "/" made absolute with the address the client reached this server at. */
    private String resolve(HttpExchange ex, String url) {
        if (!url.startsWith("/")) {
            return url;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + port();
        }
        return "http://" + host + url;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        String text = new String(readBody(ex), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
