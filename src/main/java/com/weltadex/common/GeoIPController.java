/*
 * Screen that shows the device's IP details in a WebView, using a layout whose resource id arrives
 * in the "layout" intent extra and views looked up by name in the app package. A WebViewClient and
 * a WebChromeClient drive one progress bar: it is shown at 0 when a page starts, follows the load
 * percentage and is hidden when the page finishes. The "type" extra picks the not-secure icon and
 * text, and the page comes from the "geoip_url_after_connect" setting or, when that is empty, a
 * default site tagged with the app's short product code.
 */
package com.weltadex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltadex.common.util.NoResizeActivity;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;

/**
 * The view controller for the GeoIP page. Allows to view the connected
 * proxy IP details.
 */
public class GeoIPController extends NoResizeActivity {
    private Context appContext;
    private WebView webView;
    private ImageView connectionIcon;
    private TextView connectionMsg;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for every resource lookup below.
        this.appContext = getApplication().getApplicationContext();

        // The launching intent must carry extras with an int "layout", the resource id this screen
        // inflates.
        int layoutId = getIntent().getExtras().getInt("layout");
        String packageName = appContext.getPackageName();

        setContentView(layoutId);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Your IP Address");getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The layout must define views with these exact id names, because they are resolved at run
        // time and not through generated constants.
        webView = findViewById(UtilMethods.getResId(appContext, "webView", packageName));
        connectionIcon = findViewById(UtilMethods.getResId(appContext, "connectionIcon", packageName));
        connectionMsg = findViewById(UtilMethods.getResId(appContext, "connectionText", packageName));

        progressBar = findViewById(UtilMethods.getResId(appContext, "webViewProgress", packageName));

        //Creates WebView client to show page load progress
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(100);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                super.onPageStarted(view, url, favicon);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        //handle associated extras
        String connectionType = getIntent().getExtras().getString("type", "disconnect");

        // The check ignores case, and a missing "type" extra also counts as "disconnect"; any
        // other value leaves the icon and text the layout already has.
        if (connectionType.equalsIgnoreCase("disconnect")){
            connectionIcon.setImageResource(UtilMethods.getImageResource(appContext, "ic_conn_unsecure", packageName));
            connectionMsg.setText("Your Connection is Not Secure");
        }
        String urlToLoad = AppConfig.getString("geoip_url_after_connect", "");

        // An empty setting selects the default site, whose "app" query parameter is the
        // "product_short_code" string resource.
        if(urlToLoad.equalsIgnoreCase("")){
            //use the default geoIP site
            urlToLoad = "http://mygeoip.example"+"?app="+appContext.getString(UtilMethods.getStringId(appContext, "product_short_code", packageName));
        }

        webView.loadUrl(urlToLoad);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing first makes Up close this screen and return to whatever launched it.
        finish();
        return super.onSupportNavigateUp();
    }
}
