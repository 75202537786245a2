package openvpn.vpn;

import android.content.Context;

import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.actclient.DashApplication;

/**
 * The app's VPN service. Whether the VPN should be up is the vpnShouldBeConnected preference, which
 * the usage check also turns off.
 */
public class AppVpnService extends ActVpnService {
    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public void saveIntendedVpnState(boolean intent) {
        ((DashApplication) getApplicationContext()).saveAppPreference(DashApplication.VPN_SHOULD_BE_CONNECTED, intent);
    }

    @Override
    public boolean shouldBeConnected() {
        return ((DashApplication) getApplicationContext()).getAppPreference(DashApplication.VPN_SHOULD_BE_CONNECTED, false);
    }

    @Override
    public Class<?> getVpnServiceClass() {
        return AppVpnService.class;
    }
}
