/*
 * Checks that app config values come from the served JSON and stay in place through a throttled
 * refresh, a restart with an unreachable controller, and an error answer. The steps depend on each
 * other: every later assertion expects the value 7 set by the first serve.
 */
package com.weltadex.dash.actclient;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import openvpn.vpn.TestConfig;
import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Test
    public void controllerConfigIsCachedRefreshesAreThrottledAndFailuresKeepTheOldConfig() throws Exception {
        DashApplication app = DashApplication.getInstance();
        TestConfig.serve("{\"ad_interval\":7,\"soft_limit\":123456789012,\"config_refresh_interval\":3600}");
        assertEquals(7, AppConfig.getInt(AppConfig.AD_INTERVAL, 0));
        // The soft limit is beyond the int range, so it must be read with getLong to keep all its
        // digits.
        assertEquals(123456789012L, AppConfig.getLong(AppConfig.USAGE_SOFT_LIMIT, 0));

        // A refresh within config_refresh_interval does not ask the controller.
        stubs.ControllerServer.setConfig("{\"ad_interval\":8}");
        AppConfig.refreshAppConfig(app);
        // Runs the host for a second so that any refresh request would already have finished
        // before the value is checked.
        AndroidHost.runFor(1000);
        assertEquals(7, AppConfig.getInt(AppConfig.AD_INTERVAL, 0));

        // A restart without the controller takes the cached config.
        ActAPI.actSetControlPlane("http://127.0.0.1:1");
        AppConfig.init(app, "restart");
        assertEquals(7, AppConfig.getInt(AppConfig.AD_INTERVAL, 0));
        AndroidHost.runFor(2000);
        assertEquals(7, AppConfig.getInt(AppConfig.AD_INTERVAL, 0));

        // A controller that answers with an error status leaves the config as it was.
        List<Long> asked = Collections.synchronizedList(new ArrayList<>());
        HttpServer failing = TestConfig.answering("/", "{\"status\":\"error\",\"reason\":\"maintenance\"}", asked);
        // The true argument is expected to make the request go out despite the refresh interval,
        // unlike the earlier refresh; the stub server counts it in asked.
        AppConfig.refreshAppConfig(app, true);
        AndroidHost.runUntil(() -> asked.size() == 1);
        AndroidHost.runFor(500);
        failing.stop(0);
        assertEquals(7, AppConfig.getInt(AppConfig.AD_INTERVAL, 0));
    }
}
