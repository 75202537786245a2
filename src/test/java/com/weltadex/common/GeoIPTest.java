/*
 * Tests the my-IP screen opened from the launcher's geoip button. The launcher passes the
 * connection state at click time, and the screen is expected to load the default site with the
 * product code, or the configured URL when there is one. It should show the insecure text and icon
 * while disconnected and the secure ones while connected, and it should close on up navigation.
 */
package com.weltadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.actclient.DashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import openvpn.vpn.MainActivity;
import openvpn.vpn.R;
import openvpn.vpn.TestConfig;
import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class GeoIPTest {
    /**
     * Clicking only queues the intent; AndroidHost.startNextActivity creates the screen.
     */
    private static AppCompatActivity openMyIp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.geoip_btn).performClick();
        return (AppCompatActivity) AndroidHost.startNextActivity();
    }

    private static String loaded(AppCompatActivity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void defaultSiteWithTheProductCodeAndTheConnectionState() {
        // With an empty config the default site gets the product code as its app query parameter.
        TestConfig.serve("{}");
        AppCompatActivity screen = openMyIp();
        assertEquals("http://mygeoip.example?app=AVV", loaded(screen));
        assertEquals("Your Connection is Not Secure", ((TextView) screen.findViewById(R.id.connectionText)).getText());
        assertEquals(R.drawable.ic_conn_unsecure,
                shadowOf(((ImageView) screen.findViewById(R.id.connectionIcon)).getDrawable()).getCreatedFromResId());
        // Up navigation should finish the screen.
        screen.onSupportNavigateUp();
        assertTrue(screen.isFinishing());

        // While connected the layout's own secure state shows.
        ShadowVpnService.setPrepareResult(null);
        DashApplication.getInstance().connectVpn(null);
        // Runs the started VPN service, then waits until the shared state reads Connected.
        AndroidHost.startServices();
        AndroidHost.runUntil(() -> ActVpnService.getState() == ActVpnService.Connected);
        // The screen is opened again because the state extra is only read when the button is
        // clicked.
        screen = openMyIp();
        assertEquals("Your Connection is Secure", ((TextView) screen.findViewById(R.id.connectionText)).getText());
        assertEquals(R.drawable.ic_conn_secure,
                shadowOf(((ImageView) screen.findViewById(R.id.connectionIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void configuredSite() {
        // A configured geoip_url_after_connect replaces the default site.
        TestConfig.serve("{\"geoip_url_after_connect\":\"http://ip.example/check\"}");
        assertEquals("http://ip.example/check", loaded(openMyIp()));
    }
}
