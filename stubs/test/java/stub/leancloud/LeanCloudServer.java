/*
 * Stand-in for the LeanCloud server, which is not reachable here: an in-memory HTTP server on 127.0.0.1,
 * one per test JVM (a test may stop it; get() starts it again), answering only the REST calls the SDK
 * makes for this game: create, update and query (field equality) of class objects, and request and verify
 * of SMS codes. A requested code is logged and kept for the test to read, as the phone would receive it.
 */
package stub.leancloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class LeanCloudServer {
    private static LeanCloudServer instance;

    private HttpServer server;
    private int port;
    private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();

    /** The server, started if it is down (on its former port, if it had one), with the objects it had. */
    public static synchronized LeanCloudServer get() throws IOException {
        if (instance == null) {
            instance = new LeanCloudServer();
        }
        if (instance.server == null) {
            instance.server = HttpServer.create(new InetSocketAddress("127.0.0.1", instance.port), 0);
            instance.server.createContext("/1.1/", instance::handle);
            instance.server.start();
            instance.port = instance.server.getAddress().getPort();
        }
        return instance;
    }

    public static synchronized void stop() {
        instance.server.stop(0);
        instance.server = null;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** The last code sent to this phone and not yet verified, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The stored objects of a class whose fields equal those given. */
    public synchronized List<JSONObject> find(String className, JSONObject where) {
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject object : classes.getOrDefault(className, new HashMap<>()).values()) {
            boolean matches = true;
            for (Map.Entry<String, Object> field : where.entrySet()) {
                matches &= Objects.equals(object.get(field.getKey()), field.getValue());
            }
            if (matches) {
                results.add(object);
            }
        }
        return results;
    }

    /**
     * Answers every request without checking the app id, key or sign headers, unlike LeanCloud,
     * which rejects requests without valid app credentials.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
        JSONObject answer = new JSONObject();
        int status = 200;
        String now = now();

        if (path.startsWith("/1.1/classes/")) {
            String[] parts = path.substring("/1.1/classes/".length()).split("/");
            Map<String, JSONObject> objects = classes.computeIfAbsent(parts[0], k -> new HashMap<>());
            if (method.equals("POST")) {
                String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                body.put("objectId", id);
                body.put("createdAt", now);
                body.put("updatedAt", now);
                objects.put(id, body);
                answer.put("objectId", id);
                answer.put("createdAt", now);
                status = 201;
            } else if (method.equals("PUT") && parts.length > 1 && objects.containsKey(parts[1])) {
                // Copies the body fields as they are, so operation values such as
                // {"__op":"Increment"} are stored verbatim instead of being applied as LeanCloud
                // does.
                objects.get(parts[1]).putAll(body);
                objects.get(parts[1]).put("updatedAt", now);
                answer.put("objectId", parts[1]);
                answer.put("updatedAt", now);
            } else if (method.equals("GET")) {
                // Applies only exact field matches from the where JSON. It ignores limit, skip,
                // order and operators such as $gt, all of which LeanCloud honours.
                answer.put("results", find(parts[0], JSON.parseObject(queryParameter(exchange, "where"))));
            } else {
                status = error(answer, 404, 101, "Object not found.");
            }
        } else if (path.equals("/1.1/requestSmsCode")) {
            String phone = body.getString("mobilePhoneNumber");
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            System.out.println("SMS to " + phone + ": your code is " + code);
        } else if (path.startsWith("/1.1/verifySmsCode/")) {
            String phone = body.getString("mobilePhoneNumber");
            String code = path.substring("/1.1/verifySmsCode/".length());
            if (phone != null && code.equals(smsCodes.get(phone))) {
                smsCodes.remove(phone);
            } else {
                status = error(answer, 400, 603, "Invalid SMS code.");
            }
        } else {
            status = error(answer, 404, 1, "Unknown request " + method + " " + path);
        }

        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int error(JSONObject answer, int status, int code, String message) {
        answer.put("code", code);
        answer.put("error", message);
        return status;
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "{}";
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
