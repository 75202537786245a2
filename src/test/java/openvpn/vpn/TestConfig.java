/*
 * Points the app at a local controller and waits until the app has fetched a given config. serve
 * starts ControllerServer, hands it the JSON, asks AppConfig to refresh, and then polls through
 * AndroidHost until the loaded config matches. answering instead builds a loopback HTTP server
 * with a single path, records the time of each request, and sets it as ActAPI's control plane.
 */
package openvpn.vpn;

import com.sun.net.httpserver.HttpServer;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import stubs.AndroidHost;
import stubs.ControllerServer;

/** Has the controller stand-in serve a config, and the app fetch it. */
public class TestConfig {
    /** A controller of the test's own on loopback that answers body under path and notes when it was asked. */
    public static HttpServer answering(String path, String body, List<Long> asked) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            asked.add(System.currentTimeMillis());
            // The declared length is body.length(), so the body must be text whose encoded bytes
            // equal its char count, such as ASCII JSON.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
        server.start();
        ActAPI.actSetControlPlane("http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    public static void serve(String json) {
        try {
            ControllerServer.start();
            ControllerServer.setConfig(json);
            // Re-serialised through JSONObject, so that spacing in the test's literal, e.g. {"a":
            // 1} against {"a":1}, does not make the comparison fail.
            String expected = new JSONObject(json).toString();
            // The fetch is not taken as done on return; the loop below waits for it.
            AppConfig.refreshAppConfig(RuntimeEnvironment.getApplication(), true);
            AndroidHost.runUntil(() -> {
                try {
                    return AppConfig.loadAppConfig() != null && expected.equals(AppConfig.loadAppConfig().toString());
                } catch (Exception e) {
                    return false;
                }
            });
        } catch (Exception e) {
            // Wrapped as an AssertionError so that callers need no throws clause and JUnit reports
            // a failure.
            throw new AssertionError(e);
        }
    }
}
