/*
 * Exposes the native client library to Java, and most members here are native methods that forward
 * directly into it. The two shared libraries are loaded when the class initializes. The few Java
 * bodies do four things: derive the admin and proxy ports from the SDK token during
 * initialization, turn the native region JSON into lists of hostnames and labels, delegate
 * proxy-setting changes to the ActProxySettings singleton, and start or stop the VPN through
 * ActVpnService. The integer constants are the reachability codes passed to reachabilityChanged
 * and the request code used when the activity must confirm the VPN.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActAPI {
	/**
	 * Added to the token-derived port base in actAPIInit to give the native proxy port; the
	 * settings object gets the base itself.
	 */
	static final int SDK_PROXY_PORT_OFFSET = 50;
	/**
	 * Added to the same port base to give the admin port, which actAPIInit sets in every mode.
	 */
	static final int SDK_ADMIN_PORT_OFFSET = 10;

	private static final String TAG = "ActAPI";
	
	/**
	 * Only PROXY and ALL make actAPIInit move the proxy ports; UNKNOWN and VPN change only the
	 * admin port.
	 */
	public static enum ACT_API_MODE {
		ACT_API_MODE_UNKNOWN,
		ACT_API_MODE_PROXY,
		ACT_API_MODE_VPN,
		ACT_API_MODE_ALL
	}
	
	public static enum ACT_CLIENT_TYPE {
		CLIENT_TYPE_DASHVPN,
		CLIENT_TYPE_CORP,
		CLIENT_TYPE_ACCEL_DEBUG,
		CLIENT_TYPE_FREEVPN,
		/**
		 * Trailing entry whose ordinal, 4, equals the number of client types declared before it.
		 */
		NUM_CLIENT_TYPES
	}

	static {
		// Runs once, on first use of the class, loading "native" before "actclient"; if either
		// library is missing an UnsatisfiedLinkError is thrown and none of the native methods
		// below can be called.
		System.loadLibrary("native");
		System.loadLibrary("actclient");
	}

	public static void init(String strAppDataPath, String strAppID) {
		// initialize sdk
		Log.d(TAG, "init, data path:" + strAppDataPath + ", appId:" + strAppID);
		// Passes only the data path and app id, with no port changes, unlike actAPIInit.
		initializeActClient(strAppDataPath, strAppID);
	}

	public static void actAPIInit(String strAppDataPath, String strSdkToken, ACT_API_MODE startMode) {
		// initialize sdk
		Log.d(TAG, "actAPIInit, data path:" + strAppDataPath + ", start mode:" + startMode);
		// The native side is initialized before getProxyPort is read, so the port arithmetic
		// starts from whatever the native initialization leaves in place.
		actAPIInitNative(strAppDataPath, strSdkToken);
		// hashCode can be negative, so the offset ranges from -999 to 999; for example a proxy
		// port of 8080 and a token hash of 123456 give 8080 + 456 = 8536, then admin port 8546 and
		// native proxy port 8586. A null token throws NullPointerException here, after the native
		// call has already run.
		int proxyPortBase = getProxyPort() + strSdkToken.hashCode() % 1000;
		setAdminPort(proxyPortBase + SDK_ADMIN_PORT_OFFSET);
		// update proxy settings
		if (startMode == ACT_API_MODE.ACT_API_MODE_PROXY ||
				startMode == ACT_API_MODE.ACT_API_MODE_ALL) {
			// The native proxy gets base + 50, while ActProxySettings is given the base port
			// itself.
			setProxyPort(proxyPortBase + SDK_PROXY_PORT_OFFSET);
			ActProxySettings.getInstance().setProxyPort(proxyPortBase);	
		}
	}

    protected static native void actAPIInitNative(String strAppDataPath, String strSdkToken);

    public static native void actAPIPrepare();

    public static native void actPrepare(int productType);

    public static native boolean actIsInited();

    public static native void actClientEnableAnalytics();

    public static native String actCreateDeviceId(String id, String productCode);
	
	public static native void actSetSDKToken(String strSDKToken);
	
	public static native void actSetDeviceId(String strDeviceId);

	public static native void actSetProductCode(String productCode);

	public static native void actSetUserName(String userName);

	public static native void actSetProxyPort(int proxyPort);

	public static native void actSetSslAcceleration(boolean sslAcceleration);

	public static native void actSetControlPlane(String url);

	public static native String actGetControlPlane();

	public static native void actStart();

	public static native void actStartAddr(String addr);

	public static native void actStop();

	public static native void actSetDisableACAO(boolean disableACAO);

	public static native void actSetAdBlock(boolean enableAdBlock);

	public static native int actSetAdBlockArray(String[] hosts, int timestampInmsec, int domainValidityInHours);

	public static native void actSetAdBlockJson(String adBlockJson, int timestampInmsec, int domainValidityInHours);

	public static native void actSetAdBlockFromURL(String filterURL, int domainValidityInHours);

	public static native void actSetEncryptPolicy(int encryptPolicy);

	public static native void actSetCachePolicy(int cachePolicy);

	public static native void actSetAVScanPolicy(int avScanPolicy);

	public static native void actSetVideoReducePolicy(int videoReducePolicy);

	public static native void actSetAccelerator(int serverId, String ip);

	public static native String actGetAdBlockStats();

    public static native void actSetUseControllerAccelIps(int maxAccelIps);

    public static native void actSetMaxAccelsToShotgun(int maxAccelsToShotgun);

    public static native void actTryAlternateServer();

    public static native void actDomainPolicyListInit(String filePath);

		
	public static native void setActEventHandler(IActEventHandler eventHandler);
		
	public static native void setActConfig(ActConfig config);
	
	public static native void getActConfig(ActConfig config);

	public static native void changeRegion(String region, String regionHostname);

	public static native int getTestAdFreeSeconds();

	
	
	public static native void updateLicenseNow();
	public static native void updateLicenseAndRegionsNow();
	public static native void updateRegions();	
	public static native void updateConfig();
	public static native void checkLicense();
	public static native String getRegionJSON();

	/**
	 * Returns a mutable list read from the "region_names" array of getRegionJSON.
	 */
	public static ArrayList<String> getRegionHostnames() {
		ArrayList<String> hostnames = new ArrayList<>();
		try {
			String regionJSON = getRegionJSON();
			// fall back to the accelerator list when no region info is available
			if (regionJSON == null)
				return new ArrayList<>(Arrays.asList(getAccelerators()));
			// A missing "region_names" key or text that is not JSON throws JSONException, which
			// the catch below turns into an empty list; a null accelerator array in the fallback
			// likewise ends in an empty list.
			JSONArray names = new JSONObject(regionJSON).getJSONArray("region_names");
			for (int i = 0; i < names.length(); i++)
				hostnames.add(names.getString(i));
		} catch (Exception e) {
			// unreadable region data yields the entries parsed so far
		}
		return hostnames;
	}

	/**
	 * Same steps as getRegionHostnames, reading the "region_labels" array and falling back to
	 * getAcceleratorLabels.
	 */
	public static ArrayList<String> getRegionLabels() {
		ArrayList<String> labels = new ArrayList<>();
		try {
			String regionJSON = getRegionJSON();
			// fall back to the accelerator labels when no region info is available
			if (regionJSON == null)
				return new ArrayList<>(Arrays.asList(getAcceleratorLabels()));
			JSONArray names = new JSONObject(regionJSON).getJSONArray("region_labels");
			for (int i = 0; i < names.length(); i++)
				labels.add(names.getString(i));
		} catch (Exception e) {
			// unreadable region data yields the entries parsed so far
		}
		return labels;
	}
	
	public static native boolean canLicenseConnect();
	
	public static native String[] getServices();
	public static native String getSelectedService();
	public static native boolean setService(String serviceName);

	public static native String getUserName();	
	public static native void setUserName(String userName);
	
	public static native int getAltIPCounter();
	public static native void setAltIPCounter(int _alternate_ip_counter);
	
	public static native int getMaxAltIPCounter();

	public static native int getAltPortCounter();
	public static native void setAltPortCounter(int _alternate_port_counter);
	
	public static native int getMaxAltPortCounter();

	public static native int getProxyPort();
	public static native void setProxyPort(int proxy_port);
	
	public static native int getAdminPort();
	public static native void setAdminPort(int admin_port);
	
	public static native boolean getAcceleration();
	public static native void setAcceleration(boolean _acceleration);	
	
	public static native void setEncrypt(boolean _encrypt);

	public static native void setCompress(boolean _compress);
	
	public static native void setSSLAcceleration(boolean _ssl_acceleration);		
	
	public static native int getMaxTimeToDiagnose();
	public static native int getTimeRemainingForShotgunConnect();
	public static native void getLicense(ActLicense license);
	public static native void setLicense(ActLicense license);
	public static native void setRegistered();
	public static native boolean isRegistered();
	public static native int getLicenseState();
	public static native boolean isLicenseUnknown();

    public static native boolean isRegionPaywall(String region);

    public static native boolean isSponsored();

    public static native boolean isVpnConnected();

    public static native String getFetchedSDKProductCode();

	
	public static native void reachabilityChanged(int type, String ssid);
	
	public static native void setAppId(String appId);
	
	public static native void setDeviceInfo(String model, String osVersion, String manufacturer);
	
	public static native void setNewReleaseAlertHandler(IActNewReleaseAlertHandler handler);
	
	public static native void setGenericAlertHandler(IActGenericAlertHandler handler);
	
	public static native void setStatsUpdateHandler(IActStatsUpdateHandler handler);
		
	public static native String[] getAccelerators();
	public static native void changeAccelerator(String acceleratorIp);
	public static native int setUnblockMethod(String unblockMethod);
	public static native void setAdId(String advertisingId);
	public static native String getCurAccelerator();
	public static native String[] getAcceleratorLabels();

	public static native void clearPending();
	public static native void clearCache();
	public static native void clearCodec();
	public static native void cacheHiatus(int hiatus);
	public static native void cachePolicy(int policy);

	public static native long bytesRemaining();	
	public static native long aveMST();	
	public static native int daysRemaining();
	public static native int secondsRemaining();	
	
	public static native int getDiagnosePercentComplete();
	public static native String getCurrentUnblockMethod();	
	public static native String[] getUnblockMethods();


	public static native void fetchSDKProductCode(String sdkToken);

	public static native String actGetProductCodeFromSDKToken(String sdkToken);
	public static native String actGetSdkProductCode(String sdkToken);

	public static native String actGetRegisterUrl();

	public static native String proxyURLCacheGet(String url, int productType);

	public static native void proxyURLCachePut(String encodedUrlHName, String strFormattedParameters);	
	
    protected static native void initializeActClient(String strAppDataPath, String strAppID);

    protected static native void startProxy();

    protected static native void stopProxy();

    /**
     * Unlike the other natives, these two are instance methods and need an ActAPI object.
     */
    protected native void loggerIncrease();

    protected native void loggerDecrease();

    /**
     * Reachability codes passed to reachabilityChanged, as chosen in
     * ActProxyService.updateReachability.
     */
    public static final int NOT_REACHABLE = 0;
    public static final int WIFI_REACHABLE = 1;
    public static final int WWAN_REACHABLE = 2;
    public static final int ETH_REACHABLE = 3;
    public static final int OTHER_REACHABLE = 4;
    /**
     * Not a network type: ActProxyService compares its "network" intent extra with this value to
     * decide whether to re-read reachability.
     */
    public static final int CONNECTIVITY_CHANGE = 5;
    	
	/**
	 * Request code for the VPN confirmation activity; the caller's onActivityResult receives it.
	 */
	public static final int ACT_VPN_PREPARED = 101;

	/**
	 * These one-line wrappers delegate to the ActProxySettings singleton, except
	 * setApplicationClass, which is static there.
	 */
	public static void addBypassHostForProxy(String _hostname_to_add){ ActProxySettings.getInstance().addBypassHost(_hostname_to_add); }
	public static void clearBypassHosts(){ ActProxySettings.getInstance().clearBypassHosts(); }
	public static boolean setProxy(Context context) { return ActProxySettings.getInstance().setProxy(context); }
	public static boolean resetProxy(Context context) { return ActProxySettings.getInstance().resetProxy(context); }
	public static void setApplicationClass(String appClass) { ActProxySettings.setApplicationClass(appClass); }
	/**
	 * Returns false only when a confirmation intent exists but no activity was given, or when the
	 * activity class does not declare onActivityResult; every other path returns true.
	 */
	public static boolean startVpn(Context context, Activity activity, Class<?> mainActivityClassName)  {
		// Below API 14 a toast is shown and the method still returns true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Intent intent = ActVpnService.startVPN(context, mainActivityClassName);
			// A null intent from ActVpnService.startVPN returns true without touching the
			// activity.
			if(intent != null) {
				if(activity == null)
					return false;
				boolean callback = false;
				// getDeclaredMethods sees only methods declared on the activity's own class, so an
				// onActivityResult inherited from a superclass counts as absent.
				Method[] methods = activity.getClass().getDeclaredMethods();
				for( Method method : methods) {
					if(method.getName().equals("onActivityResult")) {
						callback = true;
						break;
					}
				}
				if(callback) {
					// The result comes back to the activity's onActivityResult with requestCode
					// ACT_VPN_PREPARED, and this path falls through to return true.
					activity.startActivityForResult(intent, ACT_VPN_PREPARED);
				} else {
					// The dialog is built on the UI thread, so startVpn can be called from any
					// thread; runOnUiThread runs at once when already on it.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog alertDialog;
							alertDialog = new AlertDialog.Builder(activity).create();
							alertDialog.setMessage("Failed to start VPN. You need to implement 'onActivityResult' in your activity class to handle VPN prepare callback. Refer Documentation.");
							alertDialog.setCancelable(false);
							// The listener is empty, so pressing OK only dismisses the
							// non-cancelable dialog.
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
							alertDialog.show();
						}
					});
					return false;
				}
			} else
				return true;
		} else
			Toast.makeText(context, "Sorry, VPN Service is not available on this Android version", Toast.LENGTH_LONG).show();
		return true;
	}
	public static void stopVPN(){	ActVpnService.stopVPN(); }
}
