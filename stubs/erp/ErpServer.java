package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the company's ERP server (not the real server): a small HTTP server on 127.0.0.1
 * that answers the app's form POSTs by their "method" field. Every answer is computed from the
 * request's fields and the data (erp-data.json beside this file, loaded fresh for each server,
 * changed by the write methods), as a JSON object with error_code (0 ok, -2 session ended),
 * error_info and the named fields; a request with format=xml (or to a method set by answerInXml)
 * gets the same answer as &lt;response&gt; XML. Device activation (wdgj.pda.allow.login) always
 * refuses.
 * <p>
 * One class per area registers its methods (see SessionMethods); the constructor calls them.
 * Run alone: port as the first argument (0 = a free port), optionally a data file as the second.
 */
public class ErpServer {

    /** The address path; url() is what the app's "address" setting holds. */
    public static final String PATH = "/cloud/pda";

    /** One server method: the answer to the request fields f, computed from (and changing) data. */
    public interface Handler {
        JSONObject answer(Map<String, String> f, JSONObject data);
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final Set<String> xmlOnly = new HashSet<>();
    private final JSONObject data;
    private final HttpServer http;

    public ErpServer(int port, JSONObject data) throws IOException {
        this.data = data;
        SessionMethods.register(this);
        SettingMethods.register(this);
        GoodsMethods.register(this);
        QueryMethods.register(this);
        PurchaseMethods.register(this);
        ReturnMethods.register(this);
        StockOutMethods.register(this);
        TradeMethods.register(this);
        ShippingMethods.register(this);
        AllotMethods.register(this);
        InventoryMethods.register(this);
        WaveMethods.register(this);
        WaveSingleMethods.register(this);
        PickingMethods.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PATH, this::serve);
        http.start();
    }

    /** Starts a server on the port (0 = a free one) with fresh data from erp-data.json. */
    public static ErpServer start(int port) throws IOException {
        try (InputStream in = ErpServer.class.getResourceAsStream("/erp-data.json")) {
            return new ErpServer(port, parse(in.readAllBytes()));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ErpServer server = args.length > 1
                ? new ErpServer(port, parse(Files.readAllBytes(Paths.get(args[1]))))
                : start(port);
        System.out.println("ERP stand-in at " + server.url());
    }

    /** A method answered only with a known session key. */
    public void register(String method, Handler h) {
        handlers.put(method, h);
    }

    /** A method answered without a session (before login). */
    public void registerOpen(String method, Handler h) {
        handlers.put(method, h);
        open.add(method);
    }

    /** A method answered as XML whatever format the request asks for. */
    public void answerInXml(String method) {
        xmlOnly.add(method);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public JSONObject data() {
        return data;
    }

    public void stop() {
        http.stop(0);
    }

    JSONObject answer(Map<String, String> f) {
        String method = f.get("method");
        Handler h = handlers.get(method);
        if (h == null) {
            return error(1, "未知的接口: " + method);
        }
        if (!open.contains(method) && user(f, data) == null) {
            return error(-2, "会话已失效，请重新登录");
        }
        try {
            return h.answer(f, data);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return error(1, method + ": " + e);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JSONObject answer;
        synchronized (data) {
            answer = answer(f);
        }
        boolean xml = "xml".equalsIgnoreCase(f.get("format")) || xmlOnly.contains(f.get("method"));
        StringBuilder out = new StringBuilder();
        if (xml) {
            out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xml(out, "response", answer);
        } else {
            out.append(answer.toJSONString());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (xml ? "text/xml" : "application/json") + ";charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** An element per field; a list repeats its element once per item. */
    private static void xml(StringBuilder out, String name, Object value) {
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                xml(out, name, item);
            }
            return;
        }
        out.append('<').append(name).append('>');
        if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                xml(out, e.getKey(), e.getValue());
            }
        } else if (value != null) {
            out.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        out.append("</").append(name).append('>');
    }

    private static JSONObject parse(byte[] json) {
        return JSON.parseObject(new String(json, StandardCharsets.UTF_8), Feature.OrderedField);
    }

    // ---- helpers for the area classes ----

    public static JSONObject ok(String info) {
        return error(0, info);
    }

    public static JSONObject error(int code, String info) {
        JSONObject answer = new JSONObject(true);
        answer.put("error_code", code);
        answer.put("error_info", info);
        return answer;
    }

    /** The row of rows whose field key reads as value, or null. */
    public static JSONObject find(JSONArray rows, String key, Object value) {
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (String.valueOf(value).equals(row.getString(key))) {
                return row;
            }
        }
        return null;
    }

    /** The user (a row of "users") whose session key the request carries, or null. */
    public static JSONObject user(Map<String, String> f, JSONObject data) {
        String loginName = data.getJSONObject("sessions").getString(f.get("sessionkey"));
        return loginName == null ? null : find(data.getJSONArray("users"), "login_name", loginName);
    }

    /** Opens a session for the user and returns its new key. */
    public static String openSession(JSONObject data, String loginName) {
        String key = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        data.getJSONObject("sessions").put(key, loginName);
        return key;
    }
}
