package openvpn.vpn;

import com.weltadex.dash.actclient.AppConfig;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidHost;
import stubs.ControllerServer;

/** Has the controller stand-in serve a config, and the app fetch it. */
public class TestConfig {
    public static void serve(String json) {
        try {
            ControllerServer.start();
            ControllerServer.setConfig(json);
            String expected = new JSONObject(json).toString();
            AppConfig.refreshAppConfig(RuntimeEnvironment.getApplication(), true);
            AndroidHost.runUntil(() -> {
                try {
                    return AppConfig.loadAppConfig() != null && expected.equals(AppConfig.loadAppConfig().toString());
                } catch (Exception e) {
                    return false;
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
