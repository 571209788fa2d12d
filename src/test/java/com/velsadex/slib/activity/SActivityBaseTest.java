/*
 * Checks two behaviours of the shared activity base. A result callback passed to
 * startActivityForResult receives exactly one result, and the FAQ browser screen hands mailto
 * links to a send-to intent instead of loading them.
 */
package com.velsadex.slib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.velsadex.slib.R;
import com.velsadex.slib.platform.SFaqActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SActivityBaseTest {

    @Test
    public void resultCallbackGetsCodeAndDataOnce() {
        SActivityBase a = Robolectric.buildActivity(SActivityBase.class).setup().get();
        List<Object> got = new ArrayList<>();
        Intent target = new Intent(a, SPasswordActivity.class);
        // The callback form of startActivityForResult; the test then delivers two results for the
        // same started intent.
        a.startActivityForResult(target, (code, data) -> {
            got.add(code);
            got.add(data);
        });
        Intent started = shadowOf(a).getNextStartedActivity();
        Intent data = new Intent().putExtra("k", "v");
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
        // This second result for the same request must not reach the callback, so the list holds
        // one code and one intent.
        shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(2, got.size());
        assertEquals(Activity.RESULT_OK, got.get(0));
        // The very same Intent object must arrive, not a copy.
        assertSame(data, got.get(1));
    }

    @Test
    public void mailtoLinkInFaqGoesToMailIntent() {
        Intent i = new Intent().putExtra(SBrowserActivity.EXTRA_URL, "http://localhost/faq");
        SFaqActivity fa = Robolectric.buildActivity(SFaqActivity.class, i).setup().get();
        WebView wv = fa.findViewById(R.id.slib_bra_wv_page);
        Uri mail = Uri.parse("mailto:help@example.com");
        // Calls the WebViewClient that the FAQ screen installed, with a stub request. Returning
        // true means the WebView does not load the link itself.
        boolean consumed = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, request(mail));
        assertTrue(consumed);
        Intent sent = shadowOf(fa).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(mail, sent.getData());
    }

    /**
     * A minimal request for a top-level GET made by a user gesture, with no headers and no
     * redirect.
     */
    private static WebResourceRequest request(Uri uri) {
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
