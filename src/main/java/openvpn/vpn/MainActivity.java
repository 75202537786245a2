/*
 * The launcher screen ties the VPN service, the regions, the streaming services, the side screens
 * and billing together. onCreate wires every button and list once. VPN state changes come back
 * through a result receiver on the main looper and are shown as one of five labels. The premium
 * button, an extra on the starting intent and any click on a paid streaming service all open the
 * same paywall. The paywall's choice reaches doPaywallPurchase, which starts the subscription
 * through PurchaseHelper, and PurchaseHelper reports the outcome back through the PurchaseHandler
 * callbacks as toasts.
 */
package openvpn.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltadex.adblock.AdBlockStats;
import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.GeoIPController;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActAlertHandler;
import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.actclient.AppConfig;
import com.weltadex.dash.actclient.DashApplication;
import com.weltadex.iap.Paywall;
import com.weltadex.iap.PaywallHandler;
import com.weltadex.iap.PurchaseHandler;
import com.weltadex.iap.PurchaseHelper;
import com.weltadex.regions.RegionsHelper;
import com.weltadex.services.ServiceHelper;

import java.util.Arrays;

/**
 * The launcher: the connection state, connect and disconnect, the regions and streaming services,
 * and the ad-block stats, my IP and premium buttons.
 */
public class MainActivity extends AppCompatActivity implements PaywallHandler, PurchaseHandler {
    /**
     * When the starting intent carries true under this key, onCreate opens the paywall at once, as
     * if premium had been pressed.
     */
    public static final String EXTRA_SHOW_PAYWALL = "show_paywall";
    /**
     * The same settings name is given to both RegionsHelper and ServiceHelper.
     */
    private static final String APP_SETTINGS = "app_settings";

    private DashApplication app;
    private TextView stateText;
    private Paywall paywall;
    private PurchaseHelper purchaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = DashApplication.getInstance();
        AdViewManager.init(app);
        // One alert handler instance serves both the new-release alerts and the generic alerts.
        ActAlertHandler alerts = ActAlertHandler.getInstance(this, app);
        ActAPI.setNewReleaseAlertHandler(alerts);
        ActAPI.setGenericAlertHandler(alerts);

        stateText = findViewById(R.id.connection_state);
        // The receiver's handler runs on the main looper, so showState can update the label even
        // when the service reports from another thread.
        ActVpnService.setVpnServiceResultReceiver(new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int state, Bundle resultData) {
                showState(state);
            }
        });
        // Shows the current state straight away, so the label is correct before any result reaches
        // the receiver.
        showState(ActVpnService.getState());
        // Connecting waits for the ad step. showAdsIfRequired gets a cap read from config, 1 when
        // unset, and connectVpn runs only in its completion callback.
        findViewById(R.id.connect_btn).setOnClickListener(v -> AdViewManager.getInstance().showAdsIfRequired(
                AppConfig.getInt(AppConfig.VPN_MAX_ADS_ON_CONNECT, 1), true, () -> app.connectVpn(this)));
        findViewById(R.id.disconnect_btn).setOnClickListener(v -> app.disconnectVpn());

        showRegions(RegionsHelper.getInstance(this, APP_SETTINGS));
        showServices(new ServiceHelper(this, APP_SETTINGS));

        findViewById(R.id.adblock_btn).setOnClickListener(v -> startActivity(new Intent(this, AdBlockStats.class)
                .putExtra("layout", R.layout.activity_adblock_stats)
                .putExtra("webview_layout", R.layout.activity_webview)));
        // The type extra is worked out when the button is clicked, not in onCreate, so it is
        // "connect" only if the state is Connected at that moment.
        findViewById(R.id.geoip_btn).setOnClickListener(v -> startActivity(new Intent(this, GeoIPController.class)
                .putExtra("layout", R.layout.activity_geoip)
                .putExtra("type", ActVpnService.getState() == ActVpnService.Connected ? "connect" : "disconnect")));

        paywall = new Paywall(this, R.id.paywall_sheet, null);
        purchaseHelper = new PurchaseHelper(this, null, getString(R.string.product_short_code));
        findViewById(R.id.premium_btn).setOnClickListener(v -> showPaywall());
        // The paywall is created above before this check, because showPaywall needs it.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_PAYWALL, false)) {
            showPaywall();
        }
    }

    /**
     * The state is shifted by one to index the array, so it must lie between -1 and 3. For example
     * -1 gives "VPN failed", 2 gives "Retrying" and 3 gives "Connected".
     */
    private void showState(int state) {
        String[] labels = {"VPN failed", "Disconnected", "Connecting", "Retrying", "Connected"};
        stateText.setText(labels[state + 1]);
    }

    private void showRegions(RegionsHelper regions) {
        ListView list = findViewById(R.id.region_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, regions.getRegionsArray()));
        // Checks the row of the region that is already selected, so the list opens on the stored
        // choice.
        list.setItemChecked(regions.getRegionSelectedIndex(regions.getRegionsArray()), true);
        list.setOnItemClickListener((parent, view, position, id) ->
                regions.setCurrentRegion((String) parent.getItemAtPosition(position)));
    }

    /** A paid streaming service opens the paywall for a free user and streaming stays as it was. */
    private void showServices(ServiceHelper services) {
        ListView list = findViewById(R.id.service_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, services.getServicesArray()));
        // Re-checks the row of the stored current service. When that service is not in the array,
        // indexOf gives -1.
        Runnable checkCurrent = () ->
                list.setItemChecked(Arrays.asList(services.getServicesArray()).indexOf(services.getCurrentService()), true);
        checkCurrent.run();
        list.setOnItemClickListener((parent, view, position, id) -> {
            String service = (String) parent.getItemAtPosition(position);
            // A click on a paid service leaves the stored service unchanged. checkCurrent moves
            // the list's check back from the clicked row to the stored service before the paywall
            // opens.
            if (!services.isDefaultService(service) && UtilMethods.isServicePaywall(service)) {
                checkCurrent.run();
                showPaywall();
            } else {
                services.setCurrentService(service);
            }
        });
    }

    private void showPaywall() {
        paywall.showAnimatedPaywall(getString(R.string.paywall_title), getString(R.string.paywall_message),
                getString(R.string.paywall_animation), getString(R.string.paywall_plan_id));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the VPN permission request is handled; other request codes stop after
        // super.
        if (requestCode != ActAPI.ACT_VPN_PREPARED) {
            return;
        }
        if (resultCode == RESULT_OK) {
            // Permission was granted, so the VPN service is started now.
            ActVpnService.startVPN(this, AppVpnService.class);
        } else {
            // Permission was refused, so the intended state is cleared.
            // AppVpnService.shouldBeConnected then reads false.
            app.saveAppPreference(DashApplication.VPN_SHOULD_BE_CONNECTED, false);
            stateText.setText("VPN permission denied");
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the purchase helper before the activity goes down.
        purchaseHelper.onDestroy();
        super.onDestroy();
    }

    // PaywallHandler

    @Override
    public void doPaywallNoPlan() {
        UtilMethods.showToast(this, "Purchases are not available right now, please try again later.");
    }

    @Override
    public void doPaywallPurchase(int plan) {
        // The plan's day count only names the event, for example 30 gives "Paywall_Purchase_30".
        // The subscription always uses the single plan id from resources.
        ActAnalytics.reportEvent("Paywall_Purchase_" + plan);
        purchaseHelper.subscribe(getString(R.string.paywall_plan_id));
    }

    @Override
    public void doToggleFreeTrial(boolean trialOff) {
        // Only records the toggle as an analytics event; the purchase path is not changed.
        ActAnalytics.reportEvent(trialOff ? "Paywall_TrialOff" : "Paywall_TrialOn");
    }

    // PurchaseHandler

    @Override
    public void iabInitialized() {
    }

    @Override
    public void purchaseFail() {
        UtilMethods.showToast(this, "The purchase failed.");
    }

    @Override
    public void purchaseSuccess() {
        UtilMethods.showToast(this, "Thank you! Premium is being activated.");
    }

    @Override
    public void userCancelledPurchase() {
        UtilMethods.showToast(this, "The purchase was cancelled.");
    }

    @Override
    public void validPurchaseFound() {
        UtilMethods.showToast(this, "Your subscription was found and is being activated.");
    }
}
