// Replaces the hosted settings cloud, not the real service: keeps the settings zips it received in memory by code.
// POST /upload?code=CODE stores the body under CODE and answers CODE (409 when CODE is taken);
// GET /download/CODE answers the zip stored under CODE (404 when there is none).
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SettingsCloudServer {
    private SettingsCloudServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Settings cloud listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, byte[]> uploads = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String code = query != null && query.startsWith("code=") ? query.substring(5) : "";
            byte[] zip = exchange.getRequestBody().readAllBytes();
            if (!exchange.getRequestMethod().equals("POST") || code.isEmpty()) {
                respond(exchange, 400, "Send a zip to /upload?code=CODE".getBytes(StandardCharsets.UTF_8));
            } else if (uploads.putIfAbsent(code, zip) != null) {
                respond(exchange, 409, "Code taken".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 200, code.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/download/", exchange -> {
            byte[] zip = uploads.get(exchange.getRequestURI().getPath().substring("/download/".length()));
            respond(exchange, zip == null ? 404 : 200, zip == null ? "No such code".getBytes(StandardCharsets.UTF_8) : zip);
        });
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (var output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
