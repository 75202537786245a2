/*
 * Covers the VPN's on and off paths through MainActivity, AppVpnService and the connectivity
 * callbacks. ActAPI.isVpnConnected and ActVpnService.getState show the engine's side, and the
 * VPN_SHOULD_BE_CONNECTED preference shows the saved intent. The three tests that connect call
 * paidLicence first. Robolectric stands in for the user on the VPN permission:
 * setPrepareResult(null) marks it as held, and receiveResult answers a pending permission request.
 */
package openvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.widget.TextView;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.actclient.DashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    /**
     * Gives ActAPI a licence in subscription state before any screen is built.
     */
    private static void paidLicence() {
        ActLicense licence = new ActLicense();
        licence.licenseState = ActLicense.LICENSE_STATE_SUBSCRIPTION;
        ActAPI.setLicense(licence);
    }

    @Test
    public void connectBuildsTheTunnelAndDisconnectStopsTheEngine() {
        paidLicence();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.connection_state);

        activity.findViewById(R.id.connect_btn).performClick();
        // The user grants the VPN permission that the system asks for.
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Set before RESULT_OK is delivered, so any later prepare call also finds the permission
        // held.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        AndroidHost.startServices();
        AndroidHost.runUntil(() -> state.getText().toString().equals("Connected") && ActAPI.isVpnConnected());

        activity.findViewById(R.id.disconnect_btn).performClick();
        AndroidHost.runUntil(() -> state.getText().toString().equals("Disconnected"));
        assertFalse(ActAPI.isVpnConnected());
        // The read defaults to true, so the assertion only passes if false was actually written.
        assertFalse(DashApplication.getInstance().getAppPreference(DashApplication.VPN_SHOULD_BE_CONNECTED, true));
    }

    @Test
    public void networkChangesBringTheVpnToItsIntendedState() {
        paidLicence();
        ShadowVpnService.setPrepareResult(null);
        DashApplication app = DashApplication.getInstance();
        app.saveAppPreference(DashApplication.VPN_SHOULD_BE_CONNECTED, true);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        // Every registered callback is called by hand, as the system would when a network becomes
        // available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        AndroidHost.startServices();
        AndroidHost.runUntil(() -> ActVpnService.getState() == ActVpnService.Connected && ActAPI.isVpnConnected());

        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        AndroidHost.startServices();
        // The asserts follow without a wait, so the state must already be Disconnected once the
        // started services have run.
        assertEquals(ActVpnService.Disconnected, ActVpnService.getState());
        assertFalse(ActAPI.isVpnConnected());

        // The system stopping the running service stops the engine's tunnel too.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        AndroidHost.startServices();
        AndroidHost.runUntil(() -> ActVpnService.getState() == ActVpnService.Connected && ActAPI.isVpnConnected());
        // Called directly, as when the system stops the service; the engine's tunnel must go down
        // with it.
        AndroidHost.service(AppVpnService.class).onDestroy();
        assertFalse(ActAPI.isVpnConnected());
    }

    @Test
    public void revokedPermissionSavesTheVpnAsOff() {
        DashApplication.getInstance().saveAppPreference(DashApplication.VPN_SHOULD_BE_CONNECTED, true);
        // The service is only created, not started, so onRevoke is checked on its own without a
        // prior connect.
        AppVpnService service = Robolectric.buildService(AppVpnService.class).create().get();
        service.onRevoke();
        assertFalse(DashApplication.getInstance().getAppPreference(DashApplication.VPN_SHOULD_BE_CONNECTED, true));
    }

    @Test
    public void refusedPermissionKeepsTheVpnOff() {
        paidLicence();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.connect_btn).performClick();
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED is the user refusing the system VPN dialog.
        shadowOf(activity).receiveResult(permission, Activity.RESULT_CANCELED, null);
        assertEquals("VPN permission denied", ((TextView) activity.findViewById(R.id.connection_state)).getText().toString());
        assertFalse(DashApplication.getInstance().getAppPreference(DashApplication.VPN_SHOULD_BE_CONNECTED, true));
    }
}
