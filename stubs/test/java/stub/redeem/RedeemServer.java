/*
 * Stand-in for the redeem server, which is not reachable here: an HTTP server on 127.0.0.1 that reads the
 * posted {"appName","redeemCode"} and answers one line {"resultCode","message","type"}. A redeem code is
 * paid content: every code is refused unless a test's own call registered it, and it is used up once redeemed.
 */
package stub.redeem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RedeemServer {
    private static HttpServer server;
    private static int port;
    private static final Map<String, String> codes = new HashMap<>();

    /** Starts the server if it is down (on its former port, if it had one) and gives its URL. */
    public static synchronized String url() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/app/verify", RedeemServer::handle);
            server.start();
            port = server.getAddress().getPort();
        }
        return "http://127.0.0.1:" + port + "/app/verify";
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    public static synchronized void register(String redeemCode, int type, int count) {
        codes.put(redeemCode, type + "_" + count);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String type;
        synchronized (RedeemServer.class) {
            type = codes.remove(request.getString("redeemCode"));
        }
        JSONObject answer = new JSONObject();
        answer.put("resultCode", type == null ? "1" : "0");
        answer.put("message", type == null ? "invalid redeem code" : "ok");
        answer.put("type", type == null ? "0_0" : type);

        byte[] bytes = (answer.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
