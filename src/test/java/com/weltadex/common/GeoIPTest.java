package com.weltadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import openvpn.vpn.MainActivity;
import openvpn.vpn.R;
import openvpn.vpn.TestConfig;
import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class GeoIPTest {
    private static AppCompatActivity openMyIp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.geoip_btn).performClick();
        return (AppCompatActivity) AndroidHost.startNextActivity();
    }

    private static String loaded(AppCompatActivity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void defaultSiteWithTheProductCodeAndTheUnsecureState() {
        TestConfig.serve("{}");
        AppCompatActivity screen = openMyIp();
        assertEquals("http://mygeoip.example?app=AVV", loaded(screen));
        assertEquals("Your Connection is Not Secure", ((TextView) screen.findViewById(R.id.connectionText)).getText());
        assertEquals(R.drawable.ic_conn_unsecure,
                shadowOf(((ImageView) screen.findViewById(R.id.connectionIcon)).getDrawable()).getCreatedFromResId());
        screen.onSupportNavigateUp();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void configuredSite() {
        TestConfig.serve("{\"geoip_url_after_connect\":\"http://ip.example/check\"}");
        assertEquals("http://ip.example/check", loaded(openMyIp()));
    }
}
