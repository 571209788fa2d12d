/*
 * Launches MainActivity through the intent AppLauncher.mainIntent returns and checks its tabbed
 * pages: the first page is a resumed PageToday under the diary title, clicking a tab makes that
 * page current, resumed and refreshed, and the FAQ entry starts SFaqActivity, whose WebView loads
 * the URL passed in EXTRA_URL. Pages are looked up by the "f" plus position tags in the fragment
 * manager. The main looper is idled after each step, so posted UI work has run before anything is
 * asserted.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.platform.SFaqActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> launch() {
        Intent next = AppLauncher.mainIntent();
        // The launch intent must already name MainActivity before it is built.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Returns null when the page at that position has not been created yet.
     */
    private static Fragment page(MainActivity a, int position) {
        return a.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /**
     * Clicks the child of the tab bar at the given position, the same view a user taps.
     */
    private static void selectTab(MainActivity a, int position) {
        ((ViewGroup) a.findViewById(R.id.slib_tabs_lay_bar)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchEndsInMainShowingDiary() {
        MainActivity a = launch().get();
        assertEquals(0, a.getCurPageIndex());
        assertTrue(page(a, 0) instanceof PageToday);
        assertTrue(page(a, 0).isResumed());
        assertEquals(a.getString(R.string.diary), ((TextView) a.findViewById(R.id.slib_tabs_tv_title)).getText().toString());
    }

    @Test
    public void selectingTabMakesPageCurrentAndUpdated() {
        MainActivity a = launch().get();
        // Stored after the pages were made, so only an update on selection can show it.
        Configs.setFontSize(2);
        selectTab(a, 2);
        assertEquals(2, a.getCurPageIndex());
        assertTrue(page(a, 2).isResumed());
        // Font size 2 is shown as the large-size label, so the text proves the page read the new
        // setting.
        assertEquals(a.getString(R.string.slib_fz_large),
                ((TextView) a.findViewById(R.id.tv_me_font_set)).getText().toString());
    }

    @Test
    public void faqOpensInBrowserAndClearsItsDot() {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        selectTab(a, 2);
        TextView dot = a.findViewById(R.id.rdtv_me_faq);
        // The dot is shown as positive right padding on the TextView and cleared to zero.
        assertTrue(dot.getPaddingRight() > 0);

        a.findViewById(R.id.lay_me_faq).performClick();
        Intent faq = shadowOf(a).getNextStartedActivity();
        assertEquals(SFaqActivity.class.getName(), faq.getComponent().getClassName());
        String url = faq.getStringExtra(SBrowserActivity.EXTRA_URL);
        assertTrue(url.contains("groups/web?page=faq"));
        // Building the FAQ activity from the captured intent checks that its WebView loads exactly
        // the URL in the extra.
        SFaqActivity fa = Robolectric.buildActivity(SFaqActivity.class, faq).setup().get();
        WebView wv = fa.findViewById(com.velsadex.slib.R.id.slib_bra_wv_page);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());

        // The dot is only expected gone after a pause and resume, when the page refreshes.
        c.pause().resume();
        assertEquals(0, dot.getPaddingRight());
    }
}
