/*
 * Opens one web page in a screen whose layout does not resize for the keyboard. onCreate takes the
 * layout id, title and URL from the starting intent's extras, titles the action bar with an up
 * arrow, and loads the URL into the layout's webView with JavaScript on; pressing up closes the
 * screen.
 */
package com.weltadex.common.util;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one page: the starting intent carries the "layout" resource id, the "title" and the "url".
 */
public class WebViewController extends NoResizeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        setContentView(extras.getInt("layout"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(extras.getString("title"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        WebView webView = findViewById(UtilMethods.getResId(this, "webView", getPackageName()));
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(extras.getString("url"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
