/*
 * Drives the Me tab from a real launch through LaunchActivity and checks its jobs: password
 * protection covering ViewActivity on a return from background and being asked only once at
 * launch, the copy-pictures switch and its waiting window, the red dots and URLs of the web pages,
 * loading those pages from the local ApiServer, and backup followed by restore. setUp puts the
 * static SActivityBase state back to a launch from background and stores one record with content
 * "kept". Activities are chained by taking each started intent with next(), and asynchronous work
 * is awaited with AppState.waitFor.
 */
package com.velsadex.qdiary;

import static com.velsadex.qdiary.AppState.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.activity.SSplashActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.platform.SFaqActivity;
import com.velsadex.slib.utils.SDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import server.ApiServer;

/** The Me tab's jobs, from the launch: password protection, copying pictures, pages, backup. */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobsTest {
    private DataController mDc;
    private Record mRec;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // These statics outlive a single test, so they are set back to a launch from background
        // with no started activities, which the password checks depend on.
        ReflectionHelpers.setStaticField(SActivityBase.class, "sCameFromBackground", true);
        ReflectionHelpers.setStaticField(SActivityBase.class, "sStartedCount", 0);
        ReflectionHelpers.setStaticField(SActivityBase.class, "sPopOutInternal", false);
        SActivityBase.disableBackKey = false;
        mDc = DataController.getInstance(RuntimeEnvironment.getApplication());
        mRec = new Record();
        mRec.content = "kept";
        mDc.addRecord(SDateTime.getEpochTime(), mRec);
    }

    /**
     * Takes the intent the activity started last, asserts its target class and builds that
     * activity; it fails if nothing was started.
     */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup();
    }

    /** Launch without the splash (shown within the hour), then the given tab. */
    private static ActivityController<MainActivity> start(int tab) {
        // A splash time of now makes LaunchActivity go straight to MainActivity.
        SConfigsBase.setLastShowSplashTime(SDateTime.getEpochTime());
        ActivityController<LaunchActivity> lc = Robolectric.buildActivity(LaunchActivity.class).setup();
        ActivityController<MainActivity> mc = next(lc.get(), MainActivity.class);
        // The launcher is torn down once it has handed off to MainActivity.
        lc.pause().stop().destroy();
        ((ViewGroup) mc.get().findViewById(R.id.slib_tabs_lay_bar)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return mc;
    }

    private static void enter(Activity a, int input, int ok, String text) {
        ((TextView) a.findViewById(input)).setText(text);
        a.findViewById(ok).performClick();
    }

    /**
     * A wrong code, "0000", must leave the password screen open; "1234", the code these tests set,
     * must finish it. The screen is returned so callers can pass its result code back.
     */
    private static SPasswordActivity askPassword(Activity from) {
        SPasswordActivity pa = next(from, SPasswordActivity.class).get();
        enter(pa, R.id.slib_pwa_et_input, R.id.slib_pwa_bt_ok, "0000");
        assertFalse(pa.isFinishing());
        enter(pa, R.id.slib_pwa_et_input, R.id.slib_pwa_bt_ok, "1234");
        assertTrue(pa.isFinishing());
        return pa;
    }

    @Test
    public void protectionSetOnMeTabCoversViewBackFromBackground() {
        ActivityController<MainActivity> mc = start(2);
        MainActivity main = mc.get();
        // Turning the switch on opens a password window inside the main activity; the first entry
        // sets the code and the second confirms it.
        main.findViewById(R.id.pps_me_password_protection).findViewById(R.id.slib_swr_switcher).performClick();
        enter(main, R.id.slib_pww_input, R.id.slib_pww_ok, "1234");
        enter(main, R.id.slib_pww_input, R.id.slib_pww_ok, "1234");

        ViewActivity.startActivityForResult(main, mRec.id);
        ActivityController<ViewActivity> vc = next(main, ViewActivity.class);
        // Stopping both activities and then restarting ViewActivity makes it come back from
        // background, which is when the cover must show.
        mc.pause().stop();
        vc.pause().stop();
        vc.restart().resume();
        View cover = vc.get().findViewById(R.id.lay_view_password_protect);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // Peeking leaves the intent queued for askPassword's next() and keeps it so the result can
        // be delivered against the right request.
        Intent pi = shadowOf(vc.get()).peekNextStartedActivity();
        SPasswordActivity pa = askPassword(vc.get());
        // Handing the password screen's result back is what hides the cover.
        shadowOf(vc.get()).receiveResult(pi, shadowOf(pa).getResultCode(), null);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void launchWithProtectionAsksOnceAtTheSplash() {
        SConfigsBase.setPassword("1234");
        SConfigsBase.setPasswordProtection(true);
        ActivityController<LaunchActivity> lc = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent si = shadowOf(lc.get()).peekNextStartedActivity();
        SSplashActivity splash = next(lc.get(), SSplashActivity.class).get();
        // Five seconds lets the splash timer run out, after which the splash starts the password
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent pi = shadowOf(splash).peekNextStartedActivity();
        SPasswordActivity pa = askPassword(splash);
        // After the password the splash starts nothing else; it only returns its result.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(splash).receiveResult(pi, shadowOf(pa).getResultCode(), null);
        // The splash's OK result to the launcher is what makes it start MainActivity.
        shadowOf(lc.get()).receiveResult(si, Activity.RESULT_OK, null);
        MainActivity main = next(lc.get(), MainActivity.class).get();
        // Drains every intent MainActivity started; none may be a password screen, so the password
        // is asked only once.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains("SPasswordActivity"));
        }
    }

    @Test
    public void copySwitchCopiesPicturesBehindWaitingWindow() throws Exception {
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        mRec.setImages(Collections.singletonList(pic.getPath()));
        // The record is edited to name the picture, so the switch has something to copy.
        mDc.editRecord(SDateTime.getEpochTime(), mRec);
        MainActivity main = start(2).get();
        View frame = main.findViewById(R.id.lay_me_frame);
        main.findViewById(R.id.cps_me_copy_pics).findViewById(R.id.slib_swr_switcher).performClick();
        // The waiting window is present while copying runs and removed when it ends.
        assertNotNull(frame.findViewById(R.id.slib_ww_tv_message));
        waitFor(() -> frame.findViewById(R.id.slib_ww_tv_message) == null);
        assertNotNull(mDc.locImgLoad().get(pic.getPath()));
    }

    @Test
    public void copySwitchWithNoRecordsClosesWaitingWindowAtOnce() {
        // With the only record deleted there is nothing to copy, so the window must already be
        // gone once the click returns.
        mDc.delRecord(SDateTime.getEpochTime(), mRec);
        MainActivity main = start(2).get();
        main.findViewById(R.id.cps_me_copy_pics).findViewById(R.id.slib_swr_switcher).performClick();
        assertNull(main.findViewById(R.id.lay_me_frame).findViewById(R.id.slib_ww_tv_message));
    }

    @Test
    public void authorsWorksClearsItsDotAndOpensTheAppsOwnUrl() {
        ActivityController<MainActivity> mc = start(2);
        MainActivity main = mc.get();
        TextView dot = main.findViewById(R.id.rdtv_me_authors_works);
        assertTrue(dot.getPaddingRight() > 0);
        main.findViewById(R.id.lay_me_authors_works).performClick();
        String url = next(main, SAuthorsWorksActivity.class).get().getIntent().getStringExtra(SBrowserActivity.EXTRA_URL);
        assertTrue(url.startsWith("https://") && url.contains("groups/web?page=works"));
        mc.pause().resume();
        assertEquals(0, dot.getPaddingRight());
    }

    /** The page's browser loads a URL under prefix, and that URL answers with the page. */
    private static void served(SBrowserActivity page, String prefix, String name) throws Exception {
        // Fetches the loaded URL over HTTP and expects status 200 and a page holding the heading
        // <h1>name</h1>.
        String url = shadowOf((WebView) page.findViewById(R.id.slib_bra_wv_page)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(prefix + "groups/web?page=" + name));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>" + name + "</h1>"));
        }
    }

    @Test
    public void webPagesLoadFromTheServerTheSettingNames() throws Exception {
        ApiServer server = AppState.startServer();
        try {
            // Every loaded URL must begin with the value of the SAppInfo.SERVER_PROPERTY system
            // property.
            String prefix = System.getProperty(SAppInfo.SERVER_PROPERTY);
            MainActivity main = start(2).get();
            main.findViewById(R.id.lay_me_faq).performClick();
            served(next(main, SFaqActivity.class).get(), prefix, "faq");
            main.findViewById(R.id.lay_me_authors_works).performClick();
            served(next(main, SAuthorsWorksActivity.class).get(), prefix, "works");
            main.findViewById(R.id.lay_me_terms_of_use).performClick();
            // The terms screen opens its two pages in plain SBrowserActivity screens.
            STermsOfUseActivity terms = next(main, STermsOfUseActivity.class).get();
            terms.findViewById(R.id.slib_tua_tv_user_terms).performClick();
            served(next(terms, SBrowserActivity.class).get(), prefix, "tos");
            terms.findViewById(R.id.slib_tua_tv_privacy_policy).performClick();
            served(next(terms, SBrowserActivity.class).get(), prefix, "privacy");
        } finally {
            // Stopped in finally, so the server is shut down even when an assertion fails.
            AppState.stopServer(server);
        }
    }

    @Test
    public void restoreFromMeTabBringsRecordsBackOnDiaryList() throws Exception {
        MainActivity main = start(2).get();
        // An empty file serves as the document picked in both passes.
        File file = new File(main.getCacheDir(), "b.txt");
        assertTrue(file.createNewFile());
        // The first pass uses slib_wp_btn_1 with the record intact; the second clears the records
        // table first and uses slib_wp_btn_2, so the record can only come back from the file the
        // first pass wrote.
        for (int button : new int[]{R.id.slib_wp_btn_1, R.id.slib_wp_btn_2}) {
            if (button == R.id.slib_wp_btn_2) mDc.clearAll("records");
            // One more toast than before marks the end of each job.
            int toasts = ShadowToast.shownToastCount();
            main.findViewById(R.id.lay_me_backup).performClick();
            main.findViewById(button).performClick();
            Intent pick = shadowOf(main).getNextStartedActivity();
            // Answers the picker with the file's Uri, as if the user had chosen it.
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        }
        // After the restore the main activity is back on page 0, the diary list.
        assertEquals(0, main.getCurPageIndex());
        assertEquals(mRec.content, ((Record) mDc.getPushRecords(-1).get(0)).content);
    }
}
