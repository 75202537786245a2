/*
 * Checks the local proxy service lifecycle, and how the proxy and admin ports and the JVM proxy
 * properties are set. The first test counts log lines under the service's tag to detect each
 * engine start, so its expected counts assume no earlier start in the same run. The second test
 * sets system properties, which are shared by the whole JVM, and ends by checking that a reset
 * removes them.
 */
package com.weltadex.dash.actclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.URI;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class LocalProxyTest {
    private static long logged(String text) {
        // Counts the log entries under the service tag whose message contains the text, so each
        // engine start that logs the data path adds one.
        return ShadowLog.getLogsForTag("ActProxyService").stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void serviceRunsTheEngineProxyAndRestartsItOnRequest() throws Exception {
        DashApplication app = DashApplication.getInstance();
        AndroidHost.startServices();
        ActProxyService service = AndroidHost.service(ActProxyService.class);
        // The thread is captured once, so later checks can see whether this same thread is still
        // alive after the restart and after onDestroy.
        Thread proxy = service.mConnectionHandler;
        AndroidHost.runUntil(() -> proxy.isAlive() && logged("ActProxyService.appDataPath") == 1);

        app.startService(new Intent(app, ActProxyService.class).setAction(ActProxyService.ACTION_RESTART_SERVICE));
        AndroidHost.startServices();
        // The restart action is expected to log once and start the engine a second time, which
        // raises the data-path count to 2.
        AndroidHost.runUntil(() -> logged("Start is true") == 1 && logged("ActProxyService.appDataPath") == 2);
        assertTrue(proxy.isAlive());

        app.startService(new Intent(app, ActProxyService.class).putExtra("network", ActAPI.CONNECTIVITY_CHANGE));
        AndroidHost.startServices();
        // Counts debug entries that start with the reachability message; two are expected by this
        // point.
        assertEquals(2, ShadowLog.getLogsForTag("ActProxyService").stream()
                .filter(l -> l.type == Log.DEBUG && l.msg.startsWith("act_network_reachability_changed")).count());

        service.onDestroy();
        // Waits up to five seconds for the thread to end after onDestroy, so the check below does
        // not race the shutdown.
        proxy.join(5000);
        assertFalse(proxy.isAlive());
    }

    @Test
    public void portsComeFromTheTokenAndTheSystemProxyCarriesTheBypassHosts() {
        int port = ActAPI.getProxyPort();
        // Java's remainder keeps the sign of the hash, so base can be up to 999 below or above the
        // current proxy port. For instance, a port of 8000 with a remainder of -250 would give
        // 7750.
        int base = port + "sdk-token".hashCode() % 1000;
        ActAPI.actAPIInit("/data", "sdk-token", ActAPI.ACT_API_MODE.ACT_API_MODE_VPN);
        assertEquals(base + 10, ActAPI.getAdminPort());
        // In VPN mode the proxy port stays as it was, and only the admin port moves, to base + 10.
        assertEquals(port, ActAPI.getProxyPort());

        ActAPI.actAPIInit("/data", "sdk-token", ActAPI.ACT_API_MODE.ACT_API_MODE_PROXY);
        assertEquals(base + 50, ActAPI.getProxyPort());
        // The proxy selector hands out the base port, not the proxy port at base + 50.
        assertEquals(new InetSocketAddress("127.0.0.1", base),
                ActProxySettings.getInstance().select(URI.create("http://news.example/")).get(0).address());

        ActAPI.addBypassHostForProxy("intranet.example");
        // The blank host is expected to be dropped, which leaves two entries joined by a pipe.
        ActAPI.addBypassHostForProxy(" ");
        ActAPI.addBypassHostForProxy("*.local.example");
        ActAPI.setProxy(DashApplication.getInstance());
        assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
        assertEquals(String.valueOf(base), System.getProperty("http.proxyPort"));
        assertEquals("intranet.example|*.local.example", System.getProperty("http.nonProxyHosts"));

        // Cleared bypass hosts stop bypassing, as does a reset.
        ActAPI.clearBypassHosts();
        ActAPI.setProxy(DashApplication.getInstance());
        assertNull(System.getProperty("http.nonProxyHosts"));
        ActAPI.addBypassHostForProxy("intranet.example");
        ActAPI.setProxy(DashApplication.getInstance());
        // After resetProxy, the host, port and non-proxy properties are expected to be gone for
        // both schemes.
        ActAPI.resetProxy(DashApplication.getInstance());
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));
        assertNull(System.getProperty("https.nonProxyHosts"));
    }
}
