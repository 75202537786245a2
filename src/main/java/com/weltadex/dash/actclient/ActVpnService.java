/*
 * Abstract VpnService that drives a JNI tunnel engine and reports its progress to an optional
 * ResultReceiver. onStartCommand either reacts to a "connectivity" extra by starting or stopping
 * the service, or registers the native callbacks and calls vpnConnect.
 * prepare_and_start_vpn_callback builds and establishes the TUN interface and returns its
 * descriptor. sock_protect_callback excludes sockets from the tunnel. The state code, tunnel
 * descriptor, receiver and bypass list are static, so all entry points share them. Subclasses
 * supply the context, the stored intended state and the service class.
 */
package com.weltadex.dash.actclient;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import java.util.ArrayList;

public abstract class ActVpnService extends VpnService {
    private static final String TAG = "ActVpnService";
    static {
        // Both libraries must load before any native method is called. A failure throws
        // UnsatisfiedLinkError when the class is initialized.
        System.loadLibrary("native");
        System.loadLibrary("actclient");
    }
    /**
     * These codes are also sent as the resultCode to vpnStateReceiver, together with a "state"
     * text in the bundle.
     */
    public static final int Failed = -1;
    public static final int Disconnected = 0;
    public static final int Connecting = 1;
    public static final int Retrying = 2;
    public static final int Connected = 3;
    private static int state = Disconnected;
    /**
     * Non-null only between a successful establish and stopVPN or stop_vpn_callback. isRunning
     * depends on this.
     */
    private static ParcelFileDescriptor mInterface = null;
    private static ResultReceiver vpnStateReceiver = null;
    private static final String DEFAULT_ACCEL_NAME = "accel.closest.cdn.example";

    /**
     * Subclasses may override this. The value becomes the tunnel's session name.
     */
    public String getAcceleratorName()
    {
        return DEFAULT_ACCEL_NAME;
    }

    /**
     * Package names kept out of the tunnel on API 21 and above. It is read only when a tunnel is
     * built, so changes apply to the next tunnel.
     */
    private static ArrayList<String> bypassList = new ArrayList<>();

    public abstract Context getAppContext();
    public abstract void saveIntendedVpnState(boolean intent);
    public abstract boolean shouldBeConnected();
    public abstract Class<?> getVpnServiceClass();

    /**
     * vpnConnect returns nothing, so this is always true. The outcome arrives later through the
     * callback methods.
     */
    private boolean doConnect()
    {
        vpnConnect();
        return true;
    }

    public static int getState() {
        return state;
    }

    public static ResultReceiver getVpnServiceResultReceiver() {
        return  vpnStateReceiver;
    }

    public native void setSockProtectCallback();
    public native void setTunInterfaceCallbacks();
    public static native void vpnConnect();
    public static native void vpnDisconnect();

    public static boolean isRunning() {
        //let the isRunning be limited to the state of mInterface
        return mInterface != null;
    }

    public static Intent prepare( Context context )
    {
        Intent ret = null;
        try
        {
            // Returns null when the app may already use the VPN. Otherwise it returns a consent
            // intent that must be launched. An exception also leaves null.
            ret = VpnService.prepare(context);
        }
        catch (Exception e)
        {
        }
        return ret;
    }

    public static void setVpnServiceResultReceiver( ResultReceiver resultReceiver )
    {
        vpnStateReceiver = resultReceiver;
    }

    /**
     * Returns the consent intent for the caller to launch. Null means either the context was null
     * or the service was started.
     */
    public static Intent startVPN(Context appContext, Class<?> vpnServiceClass) {
        if (appContext == null) {
            return null;
        }
        Intent intent = prepare(appContext);
        //we have to check for null before firing up the service even though we call vpn prepare again within onStartCommand
        if (intent != null)
        {
            return intent;
        }
        appContext.startService(new Intent(appContext, vpnServiceClass));
        return null;
    }

    public static void updateBypassList(ArrayList<String> list) {
        // Copies the entries, so later changes to the caller's list have no effect. A null list
        // throws NullPointerException.
        bypassList.clear();
        bypassList.addAll(list);
    }

    public static void stopVPN()
    {
        // Reports Disconnected, closes the descriptor, and then asks the engine to disconnect.
        // stop_vpn_callback does the same without calling vpnDisconnect.
        state = Disconnected;
        if ( vpnStateReceiver != null )
        {
            Bundle resultData = new Bundle();
            resultData.putString("state", "VPN Service Stopping");
            vpnStateReceiver.send(state, resultData);
        }
        try {
            if ( mInterface != null) {
                mInterface.close();
            }
        }
        catch (Exception e)
        {
        }
        mInterface = null;
        vpnDisconnect();
    }

    public static void stop_vpn_callback()
    {
        try {
            state = Disconnected;
            if (vpnStateReceiver != null) {
                Bundle resultData = new Bundle();
                resultData.putString("state", "VPN Service Stopped");
                vpnStateReceiver.send(state, resultData);
            }
            try {
                if (mInterface != null) {
                    mInterface.close();
                }
            } catch (Exception e) {
            }
            mInterface = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        };
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onDestroy()
    {
        // stopVPN runs only while a tunnel is held. The receiver is dropped afterwards, so later
        // static reports go nowhere.
        if ( mInterface!= null )
        {
            stopVPN();
        }
        super.onRevoke();
        super.onDestroy();
        mInterface = null;
        vpnStateReceiver = null;
    }

    @Override
    public void onRevoke() {
        saveIntendedVpnState(false);
        stopVPN();
        super.onRevoke();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which skips straight to the connect path.
        Bundle extrasBundle = (intent ==null)?null:intent.getExtras();
        if ( intent !=null )
        {
            // A "receiver" extra replaces the stored receiver. Without one, the previous receiver
            // is kept.
            if ( intent.getParcelableExtra("receiver") != null )
            {
                ActVpnService.vpnStateReceiver = intent.getParcelableExtra("receiver");
            }
            if ( extrasBundle != null && extrasBundle.containsKey("connectivity") )
            {
                // a connectivity change: start or stop the VPN to match the intended state
                if ( shouldBeConnected() && extrasBundle.getBoolean("connectivity" ) )
                {
                    // For example, with shouldBeConnected true, connectivity true and state
                    // Retrying, startVPN restarts this service without the extra, so the next
                    // onStartCommand takes the connect path.
                    if ( getState() != Connected )
                    {
                        startVPN(getAppContext(), getVpnServiceClass() );
                    }
                    return START_STICKY;
                }
                else
                {
                    if ( getState() != Disconnected)
                    {
                        stopVPN();
                    }
                    return START_NOT_STICKY;
                }
            }
        }

        //From here on we anticipate a new vpn tunnel to be created so we will wire vpn connection callbacks
        try
        {
            setSockProtectCallback();
            setTunInterfaceCallbacks();
        }
        catch (Error e)
        {
            // Catching Error covers a missing native method, which ends the service as not sticky
            // without connecting.
            return START_NOT_STICKY;
        }
        if (shouldBeConnected() && doConnect() )
        {
            // Set after vpnConnect returns. Connected and Failed are set by
            // prepare_and_start_vpn_callback.
            state = Connecting;
            if ( vpnStateReceiver != null )
            {
                Bundle resultData = new Bundle();
                resultData.putString("state", "VPN Service Starting");
                vpnStateReceiver.send(state, resultData);
            }
        }
        else
        {
            // When the VPN should not be connected, this reports Stopped and drops the tunnel, yet
            // the service still returns START_STICKY.
            ActVpnService.stop_vpn_callback();
        }
        return START_STICKY;
    }

    /**
     * call back for vpn tunnel success
     * */
    public int prepare_and_start_vpn_callback( String if_name, String addr, int vpn_mask_cidr_bits, String route, int route_mask_cidr_bits, String dns, int mtu )
    {
        if ( route == null)
        {
            // With a route_mask_cidr_bits of 0, this default sends all IPv4 traffic into the
            // tunnel.
            route = "0.0.0.0";
        }
        if ( dns.equals("0.0.0.0") )
        {
            //the dns passed in is not used; a fixed dns server is set on the builder below
        }
        if (vpn_mask_cidr_bits == 0) {
            // A mask of 0 is treated as 32, so the tunnel gets a single host address.
            vpn_mask_cidr_bits = 32;
        }
        try {
            Builder builder = new Builder();
            builder.setMtu(mtu);
            builder.addAddress(addr, vpn_mask_cidr_bits);
            builder.addRoute(route, route_mask_cidr_bits);
            // An exception from any builder step, such as an unknown package name here, skips
            // establish. establish itself returns null when VPN consent is missing.
            for (String bypass : bypassList) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.addDisallowedApplication(bypass);
                }
            }

            builder.addDnsServer("8.8.8.8");
            mInterface = builder.setSession(getAcceleratorName()).establish();
        }
        catch (Exception e)
        {
        }
        if ( mInterface == null)
        {
            state = Failed;
            if ( vpnStateReceiver != null ) {
                Bundle resultData = new Bundle();
                resultData.putString("state", "VPN Service Failed");
                vpnStateReceiver.send(state, resultData);
            }
            // Returns 0 on failure. Otherwise it returns the tunnel's file descriptor.
            return 0;
        }
        state = Connected;

        if ( vpnStateReceiver != null ) {
            Bundle resultData = new Bundle();
            resultData.putString("state", "VPN Service Started");
            vpnStateReceiver.send(state, resultData);
        }

        // The ParcelFileDescriptor keeps ownership of the descriptor, and stopVPN or
        // stop_vpn_callback closes it.
        return mInterface.getFd();
    }

    public void sock_protect_callback(int tun_sock)
    {
        // Socket 0 and negative values are rejected. Protect is asked for whether or not the
        // tunnel is held yet, as the engine's own socket is set up before it.
        if (tun_sock > 0 ) {
            // protect sends this socket's traffic outside the VPN, so the engine's own connection
            // does not loop back through the tunnel.
            protect(tun_sock);
        }
    }
}
