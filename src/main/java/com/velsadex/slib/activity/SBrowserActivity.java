/*
 * Shows a web page with a title bar. Started with a title and either a URL, or HTML data shown
 * with a base URL for its links. Every link goes to handleUri first, which subclasses override to
 * consume their own schemes; http(s) links then load here, others go to the system.
 */
package com.velsadex.slib.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velsadex.slib.R;

public class SBrowserActivity extends SActivityBase {
    private static final String TAG = "SBrowserActivity";

    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRA_BASE_URL = "EXTRA_BASE_URL";

    private WebView mWebView;

    public static void startActivity(Context context, String title, String url, String data, String baseUrl) {
        startActivity(context, SBrowserActivity.class, title, url, data, baseUrl);
    }

    /**
     * Starts cls (SBrowserActivity or a subclass) with the page to show.
     */
    public static void startActivity(Context context, Class<? extends SBrowserActivity> cls, String title,
                                     String url, String data, String baseUrl) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, cls);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_BASE_URL, baseUrl);
        context.startActivity(intent);
    }

    /**
     * Returns true when the URI is consumed and must not be loaded.
     */
    public boolean handleUri(Uri uri) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_bra_lay_password_protect;
        setContentView(R.layout.slib_activity_browser);
        findViewById(R.id.slib_bra_tv_back).setOnClickListener(v -> finish());

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.slib_bra_tv_title)).setText(intent.getStringExtra(EXTRA_TITLE));
        mWebView = findViewById(R.id.slib_bra_wv_page);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return overrideLoading(request.getUrl());
            }
        });
        String data = intent.getStringExtra(EXTRA_DATA);
        if (data != null && !data.isEmpty()) {
            mWebView.loadDataWithBaseURL(intent.getStringExtra(EXTRA_BASE_URL), data, "text/html", "utf-8", null);
        } else {
            String url = intent.getStringExtra(EXTRA_URL);
            if (url != null) {
                mWebView.loadUrl(url);
            }
        }
    }

    private boolean overrideLoading(Uri uri) {
        if (handleUri(uri)) {
            return true;
        }
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignore) {
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
