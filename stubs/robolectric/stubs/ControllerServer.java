/*
 * Stand-in for the control plane (a server this project talks to, not rebuilt): a small HTTP
 * server on loopback, at the port of ACT_CONTROL_PLANE (default http://127.0.0.1:8642, as the
 * engine stand-in answers actGetControlPlane).
 *   GET /api/device/app_config?uuid=...  {"status":"ok","config":{...}} from stubs/data/app_config.json
 *                                        (CONTROLLER_APP_CONFIG names another file)
 *   GET /api/device/purchase?...         the purchase licence check: always {"status":"invalid"}
 * It stands in for the content server too (http://content.example/resources/, not rebuilt): the
 * JVM's http.proxyHost and http.proxyPort (pom.xml) send that host's requests here.
 *   GET /resources/adblock_config.json   the ad-block config, stubs/data/content/adblock_config.json
 *   GET /resources/NAME.tz               the host list stubs/data/content/NAME.txt, gzipped
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class ControllerServer {
    private static HttpServer server;
    private static String config;
    private static final List<String> purchaseReports = Collections.synchronizedList(new ArrayList<>());

    /** Starts the server once per JVM and returns its URL. */
    public static synchronized String start() throws IOException {
        URI url = URI.create(System.getenv().getOrDefault("ACT_CONTROL_PLANE", "http://127.0.0.1:8642"));
        if (server == null) {
            String file = System.getenv().getOrDefault("CONTROLLER_APP_CONFIG", "stubs/data/app_config.json");
            config = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
            server.createContext("/api/device/app_config",
                    exchange -> answer(exchange, "{\"status\":\"ok\",\"config\":" + config + "}"));
            server.createContext("/api/device/purchase", exchange -> {
                purchaseReports.add(exchange.getRequestURI().getQuery());
                answer(exchange, "{\"status\":\"invalid\"}");
            });
            server.createContext("/resources/", ControllerServer::content);
            server.start();
        }
        return url.toString();
    }

    /** The query strings of the purchase reports received so far. */
    public static List<String> purchaseReports() {
        return purchaseReports;
    }

    /** The config that the next app_config request is answered with (a JSON object). */
    public static synchronized void setConfig(String json) {
        config = json;
    }

    private static void content(HttpExchange exchange) throws IOException {
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        Path file = Paths.get("stubs/data/content", name.replace(".tz", ".txt"));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        if (name.endsWith(".tz")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
