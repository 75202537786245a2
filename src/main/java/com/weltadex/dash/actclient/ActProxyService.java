/*
 * Runs the native proxy inside an Android service. onCreate prepares and initializes the native
 * client, installs a blank license, reports the current network, and then starts a max-priority
 * thread. That thread's run loop calls startProxy again only when mStart was set back to true
 * while the proxy ran. onStartCommand handles a restart request by setting mStart and stopping the
 * proxy, and handles a connectivity-change extra by re-reporting reachability; onDestroy stops the
 * proxy.
 */
package com.weltadex.dash.actclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

public class ActProxyService extends Service implements Runnable {

    private static final String TAG = "ActProxyService";

    /**
     * Static, so every instance and caller shares the path set by the latest onCreate.
     */
    public static String appDataPath;

    /**
     * Volatile because it is written on the service's main thread and read by the proxy thread.
     */
    protected volatile boolean mStart = true;
    protected Thread mConnectionHandler;
    public static final String ACTION_RESTART_SERVICE = "ACTION_RESTART_SERVICE";

    public ActProxyService() {
    }


    /**
     * Pads the id to 36 characters, then rebuilds it as product code plus five dash-separated
     * groups; for example "0123456789abcdef" with "IDS" gives
     * "IDS-01234567-9abc-def1-1111-11111111".
     */
    public static String getCodecId(String android_id_str, String product_code) {
        String codec_id_str ;

        // Shorter ids are padded with '1'; a null id throws NullPointerException, and ids longer
        // than 36 are left unchanged.
        for (int i = android_id_str.length(); i < 36; i++)
            android_id_str += "1";

        // The groups take indices 0-7, 9-12, 13-16, 17-20 and 21-28, so index 8 and everything
        // past index 28 are dropped.
        if (product_code != null)
            codec_id_str = product_code + "-" + String.copyValueOf(android_id_str.toCharArray(), 0, 8) +
                    "-" + String.copyValueOf(android_id_str.toCharArray(), 9, 4) +
                    "-" + String.copyValueOf(android_id_str.toCharArray(), 13, 4) +
                    "-" + String.copyValueOf(android_id_str.toCharArray(), 17, 4) +
                    "-" + String.copyValueOf(android_id_str.toCharArray(), 21, 8);
        else
            codec_id_str = android_id_str;
        Log.d(TAG, "getCodecId id " + android_id_str + " codecID " +  codec_id_str);

        return codec_id_str;
    }
    
    /**
     * Returns null when the package lookup fails or throws a RuntimeException.
     */
    public String dataDir() {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        String datadir = null;

        try {
            PackageInfo packageinfo = pm.getPackageInfo(packageName, 0);
            datadir = packageinfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (RuntimeException re) {
            Log.d(TAG,"Runtime exception:" + re.getMessage());
        }

        return datadir;
    }
    
    public String getProductCode() {
        return "IDS";
    }

    // Called when start up
    @Override
    public void onCreate() {
        super.onCreate();
        appDataPath = dataDir(); 
        // Passes 1 only if getProductCode returns "IDE"; the code returned here gives 0.
        ActAPI.actPrepare(getProductCode().equals("IDE") ? 1: 0);

        // The device id is set from ANDROID_ID only on API 23 and above.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String codecId = getCodecId(androidId, getProductCode());
            ActAPI.actSetDeviceId(codecId);
        }

        ActAPI.init(appDataPath, getProductCode());

        // A new license has every field zero: state UNKNOWN, no bytes and expiry 0.
        ActLicense license = new ActLicense();
        ActAPI.setLicense(license);
        updateReachability();
        // The proxy thread starts last, after initialization, the license and reachability are in
        // place.
        startProxyThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActAPI.stopProxy();
        // The thread is not joined; the field is only cleared.
        mConnectionHandler = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restart of the proxy on request
        if (intent != null) {
            if (ACTION_RESTART_SERVICE.equals(intent.getAction())) {
                // mStart is set before stopProxy so that, once the running startProxy returns, the
                // loop in run sees true and starts the proxy again.
                mStart = true;
                ActAPI.stopProxy();
            }
        }

        if (intent != null) {
            // A missing extra reads as 0, so only an explicit CONNECTIVITY_CHANGE triggers the
            // update; a single intent can request both a restart and an update.
            int network = intent.getIntExtra("network", 0);
            if (network == ActAPI.CONNECTIVITY_CHANGE) {
                updateReachability();
            }
        }
        // START_STICKY lets the system recreate the service with a null intent, which the null
        // checks above skip.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void run() {
        while (mStart) {
            // Cleared before each start, so another pass runs only if onStartCommand set it while
            // startProxy was running.
            mStart = false;
            Log.d(TAG, "ActProxyService.appDataPath " + dataDir());
            ActAPI.startProxy();
            Log.d(TAG, "We're back in the land of the living!!! Start is " + mStart);
        }
    }

    public void startProxyThread() {
        mConnectionHandler = new Thread(this);
        mConnectionHandler.setPriority(Thread.MAX_PRIORITY);
        mConnectionHandler.start();
    }

    public void updateReachability() {
        try {
            ConnectivityManager conman =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = conman.getActiveNetworkInfo();

            Log.d(TAG, "act_network_reachability_changed :" +
                    (networkInfo != null ? networkInfo.toString() : "None"));

            int netReachabilityType = ActAPI.NOT_REACHABLE;
            String broadcastSSID = null;

            if (networkInfo != null) {
                Log.d(TAG, "Active Network Type:" + networkInfo.getType());
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        netReachabilityType = ActAPI.WIFI_REACHABLE;
                        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wi = wm.getConnectionInfo();
                        if(wi != null && wi.getSSID() != null)
                            broadcastSSID = wi.getSSID().replaceAll("^\"|\"$", "");
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        netReachabilityType = ActAPI.WWAN_REACHABLE;
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        netReachabilityType = ActAPI.ETH_REACHABLE;
                        break;
                    default:
                        // Other network types count as reachable only while connected or
                        // connecting.
                        if (networkInfo.isConnectedOrConnecting()) {
                            netReachabilityType = ActAPI.OTHER_REACHABLE;
                        } else {
                            netReachabilityType = ActAPI.NOT_REACHABLE;
                        }
                        break;
                }
            }

            ActAPI.reachabilityChanged(netReachabilityType, broadcastSSID);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to update network reachability information. Error:" + ex.getMessage());
        }
    }
}
