package com.weltadex.dash.actclient;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.webkit.WebView;

import cz.msebera.android.httpclient.HttpHost;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ActProxySettings extends ProxySelector {
    private static final String TAG = "ProxySettings";

    /**
     * Built once, by the first constructor call. setProxyPort replaces its address, so select
     * returns the current port.
     */
    private static ArrayList<Proxy> proxyList = null;
    /**
     * Fixed loopback host. Every proxy address built here uses it, and only the port changes.
     */
    private static String s_host = "127.0.0.1";
    /**
     * Stays 0 until the first getInstance call sets it in the constructor.
     */
    private static int s_port = 0;
    /**
     * Entries are joined with "|" only when setSystemProperties runs, so setProxy must be called
     * again before an added or cleared host takes effect.
     */
    private static List<String> bypassHosts = new ArrayList<String>();
    /**
     * Class whose public field mLoadedApk is read from the context passed to setProxy or
     * resetProxy. If it differs, setApplicationClass must be called before those methods.
     */
    private static String APPLICATION_CLASS = "com.weltadex.dash.DashNetApplication";
    private static ActProxySettings instance = null;

    private ActProxySettings() {
        // The port is one above the API's proxy port, so a getProxyPort() of 8080 gives 8081. The
        // constructor runs only from getInstance, so this happens once.
        s_port = ActAPI.getProxyPort() + 1;
        if (null == proxyList) {
            proxyList = new ArrayList<Proxy>();
            InetSocketAddress addr = new InetSocketAddress(s_host, s_port);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
            proxyList.add(proxy);
        }
    }

    private void clearSystemProperties() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        System.clearProperty("https.nonProxyHosts");
    }

    /**
     * Turns on access just for the read, then puts the previous flag back. The reflective setProxy
     * variants use it to walk private WebView fields.
     */
    private Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException,
            IllegalAccessException {
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(classInstance);
        field.setAccessible(oldAccessibleValue);
        return result;
    }

    /**
     * The first call fixes the port and builds the proxy list. Later calls return the same object.
     */
    public static ActProxySettings getInstance() {
        if (null == instance) {
            instance = new ActProxySettings();
        }
        return instance;
    }

    public static void setApplicationClass(String appClass) {
        APPLICATION_CLASS = appClass;
    }

    /**
     * Sets the proxy system properties and notifies every registered ProxyChangeListener.
     *
     * @return true on success.
     */
    private boolean setKitKatWebViewProxy(Context appContext, String host, int port) {
        // Only the http properties are written here. A null host or a port of 0 or less removes
        // them, and resetProxy relies on this.
        if (host == null) {
            System.clearProperty("http.proxyHost");
        } else {
            System.setProperty("http.proxyHost", host);
        }
        if (port > 0) {
            System.setProperty("http.proxyPort", port + "");
        } else {
            System.clearProperty("http.proxyPort");
        }
        try {
            // getField finds only public fields. Field.get throws IllegalArgumentException when
            // appContext is not an instance of APPLICATION_CLASS, which is caught below and gives
            // false.
            Field loadedApkField = Class.forName(APPLICATION_CLASS).getField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(appContext);
            Field receiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            // mReceivers maps each registering context to a map whose keys are its receivers, so
            // the inner loop visits every registered receiver.
            ArrayMap<Object, Object> receivers = (ArrayMap<Object, Object>) receiversField.get(loadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    // The match is a substring test on the class name, so any receiver whose name
                    // contains this text is called.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                        // Up to API 19 the proxy type is ProxyProperties, and later it is
                        // ProxyInfo. Both are built with a (host, port, exclusion list)
                        // constructor, and a null exclusion list is passed.
                        String CLASS_NAME = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? "android.net.ProxyProperties" : "android.net.ProxyInfo";
                        Class cls =  Class.forName(CLASS_NAME);
                        Constructor constructor = cls.getConstructor(String.class, int.class, String.class);
                        constructor.setAccessible(true);
                        Object proxyProperties = constructor.newInstance(host, port, null);
                        intent.putExtra("proxy", (Parcelable) proxyProperties);
                        onReceiveMethod.invoke(rec, appContext, intent);
                    }
                }
            }
            // Returns true even when no receiver matched. If reflection fails partway, listeners
            // already called stay notified, and the properties set above stay in place.
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * This method sets a proxy for ICS through the WebViewCore java bridge.
     */
    private boolean setProxyICS(WebView webViewObj, String host, int port) {
        try {
            // Walks WebView.mWebViewCore, then WebViewCore.mBrowserFrame, then the static
            // BrowserFrame.sJavaBridge. It passes a new ProxyProperties to the bridge's
            // updateProxy. Any missing class, field or method gives false.
            Class javaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class params[] = new Class[1];
            params[0] = Class.forName("android.net.ProxyProperties");
            Method updateProxyInstanceMethod = javaBridgeClass.getDeclaredMethod("updateProxy", params);

            Class webViewClass = Class.forName("android.webkit.WebView");
            Field webViewCoreField = webViewClass.getDeclaredField("mWebViewCore");
            Object webViewCoreObj = getFieldValueSafely(webViewCoreField, webViewObj);
            Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            Field browserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
            Object browserFrame = getFieldValueSafely(browserFrameField, webViewCoreObj);
            Class browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            Field sJavaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
            Object sJavaBridge = getFieldValueSafely(sJavaBridgeField, browserFrame);

            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class,
                    String.class);
            updateProxyInstanceMethod.invoke(sJavaBridge, proxyPropertiesConstructor.newInstance(host, port, null));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This method sets a proxy for the JellyBean MR1 release. This does use a different java bridge.
     */
    private boolean setProxyJBPlus(WebView webViewObj, String host, int port) {
        try {
            // Unlike setProxyICS, this first converts the WebView with WebViewClassic.fromWebView
            // and reads mWebViewCore from that object. The rest of the chain is the same.
            Class webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            // start webviewclassic stuff
            Method fromWebViewMethod = webViewClassicClass.getDeclaredMethod("fromWebView", Class.forName(
                    "android.webkit.WebView"));
            Object webViewClassic = fromWebViewMethod.invoke(null, webViewObj);
            Field webViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
            Object webViewCoreObj = getFieldValueSafely(webViewCoreField, webViewClassic);
            Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            Field browserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
            Object browserFrame = getFieldValueSafely(browserFrameField, webViewCoreObj);
            Class browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            Field sJavaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
            Object sJavaBridge = getFieldValueSafely(sJavaBridgeField, browserFrame);

            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class,
                    String.class);
            Object proxyProperties = proxyPropertiesConstructor.newInstance(host, port, null);
            Class params[] = new Class[1];
            params[0] = Class.forName("android.net.ProxyProperties");

            Class javaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Method updateProxyInstanceMethod = javaBridgeClass.getDeclaredMethod("updateProxy", params);
            updateProxyInstanceMethod.invoke(sJavaBridge, proxyProperties);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Method to set the proxy on Honeycomb and earlier.
     *
     * @param view
     * @param host
     * @param port
     * @return true if successful false otherwise
     */
    private boolean setProxyUpToHC(WebView view, String host, int port) {
        // A null host leaves proxyServer null, so the field written below is cleared and no proxy
        // is set.
        HttpHost proxyServer = null;
        if (host != null) {
            proxyServer = new HttpHost(host, port);
        }

        Class networkClass = null;
        Object networkObj = null;
        try {
            networkClass = Class.forName("android.webkit.Network");
            if (networkClass == null) {
                return false;
            }
            Method getInstanceMethod = networkClass.getMethod("getInstance", Context.class);
            // getInstance is static, so the receiver argument is ignored.
            networkObj = getInstanceMethod.invoke(networkClass, view.getContext());
        } catch (Exception ex) {
            return false;
        }

        if (networkObj == null) {
            return false;
        }

        Field requestQueueField = null;
        Object requestQueueObject = null;
        try {
            requestQueueField = networkClass.getDeclaredField("mRequestQueue");
            requestQueueObject = getFieldValueSafely(requestQueueField, networkObj);
        } catch (Exception ex) {
            return false;
        }

        if (requestQueueObject == null) {
            return false;
        }

        Field proxyHostField = null;
        try {
            Class requestQueueClass = Class.forName("android.net.http.RequestQueue");
            proxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
        } catch (Exception e) {
            return false;
        }

        boolean temp = proxyHostField.isAccessible();
        try {
            proxyHostField.setAccessible(true);
            // The finally block restores the accessible flag whether or not set succeeds.
            proxyHostField.set(requestQueueObject, proxyServer);
        } catch (Exception e) {
            // Empty Catch on Error
        } finally {
            proxyHostField.setAccessible(temp);
        }
        return true;
    }

    private void setSystemProperties(String host, int port) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", "" + port);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", "" + port);
        StringBuilder builder = new StringBuilder();
        // The separator goes only between entries, so ["a.com", "b.com"] gives "a.com|b.com".
        for (int i = 0; i < bypassHosts.size(); i++)
        {
            builder.append(bypassHosts.get(i));
            if (i < bypassHosts.size() - 1)
            {
                builder.append("|");
            }
        }
        // Set only when the list is non-empty; a cleared list clears an earlier value.
        if ( builder.toString().length() > 0 )
        {
            System.setProperty("http.nonProxyHosts", builder.toString());
            System.setProperty("https.nonProxyHosts", builder.toString());
        }
        else
        {
            System.clearProperty("http.nonProxyHosts");
            System.clearProperty("https.nonProxyHosts");
        }


    }

    public void addBypassHost(String host)
    {
        // Empty or whitespace-only hosts are skipped. Others are stored untrimmed, duplicates are
        // kept, and a null host throws NullPointerException.
        if ( host.trim().length() > 0)
        {
            bypassHosts.add(host);
        }
    }

    public void clearBypassHosts()
    {
        bypassHosts.clear();
    }

    /**
     * Does nothing, so a failed connection leaves the proxy list unchanged.
     */
    public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
    }

    /**
     * Clears the http and https properties, bypass hosts included, then notifies the listeners
     * with a null host and port 0.
     */
    public boolean resetProxy(Context context) {
        clearSystemProperties();
        return setKitKatWebViewProxy(context, null, 0);
    }

    public java.util.List<Proxy> select(URI uri) {
        // Ignores the URI and returns the same shared list every time. Bypass hosts apply only
        // through the system properties, not through this selector.
        return proxyList;
    }

    /**
     * Affects later setProxy calls and the address that select returns.
     */
    public void setProxyPort(int port) {
        s_port = port;
        // Replaces element 0 in place. Lists already returned by select are this same object, so
        // they see the new address.
        proxyList.set(0, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(s_host, s_port)));
    }

    /**
     * Sets the system proxy properties and notifies the proxy change listeners.
     *
     * @param context the application context
     * @return true if it was successful false otherwise.
     */
    public boolean setProxy(Context context) {
        // The properties are written before the listeners are notified. If notification fails, the
        // properties stay set and false is returned.
        setSystemProperties(s_host, s_port);
        return setKitKatWebViewProxy(context, s_host, s_port);
    }
}
