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
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.activity.SSplashActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.info.SConfigsBase;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** The Me tab's jobs, from the launch: password protection, copying pictures, pages, backup. */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobsTest {
    private DataController mDc;
    private Record mRec;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        ReflectionHelpers.setStaticField(SActivityBase.class, "sCameFromBackground", true);
        ReflectionHelpers.setStaticField(SActivityBase.class, "sStartedCount", 0);
        ReflectionHelpers.setStaticField(SActivityBase.class, "sPopOutInternal", false);
        SActivityBase.disableBackKey = false;
        mDc = DataController.getInstance(RuntimeEnvironment.getApplication());
        mRec = new Record();
        mRec.content = "kept";
        mDc.addRecord(SDateTime.getEpochTime(), mRec);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup();
    }

    /** Launch without the splash (shown within the hour), then the given tab. */
    private static ActivityController<MainActivity> start(int tab) {
        SConfigsBase.setLastShowSplashTime(SDateTime.getEpochTime());
        ActivityController<LaunchActivity> lc = Robolectric.buildActivity(LaunchActivity.class).setup();
        ActivityController<MainActivity> mc = next(lc.get(), MainActivity.class);
        lc.pause().stop().destroy();
        ((ViewGroup) mc.get().findViewById(R.id.slib_tabs_lay_bar)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return mc;
    }

    private static void enter(Activity a, int input, int ok, String text) {
        ((TextView) a.findViewById(input)).setText(text);
        a.findViewById(ok).performClick();
    }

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
        main.findViewById(R.id.pps_me_password_protection).findViewById(R.id.slib_swr_switcher).performClick();
        enter(main, R.id.slib_pww_input, R.id.slib_pww_ok, "1234");
        enter(main, R.id.slib_pww_input, R.id.slib_pww_ok, "1234");

        ViewActivity.startActivityForResult(main, mRec.id);
        ActivityController<ViewActivity> vc = next(main, ViewActivity.class);
        mc.pause().stop();
        vc.pause().stop();
        vc.restart().resume();
        View cover = vc.get().findViewById(R.id.lay_view_password_protect);
        assertEquals(View.VISIBLE, cover.getVisibility());
        Intent pi = shadowOf(vc.get()).peekNextStartedActivity();
        SPasswordActivity pa = askPassword(vc.get());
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent pi = shadowOf(splash).peekNextStartedActivity();
        SPasswordActivity pa = askPassword(splash);
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(splash).receiveResult(pi, shadowOf(pa).getResultCode(), null);
        shadowOf(lc.get()).receiveResult(si, Activity.RESULT_OK, null);
        MainActivity main = next(lc.get(), MainActivity.class).get();
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains("SPasswordActivity"));
        }
    }

    @Test
    public void copySwitchCopiesPicturesBehindWaitingWindow() throws Exception {
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        mRec.setImages(Collections.singletonList(pic.getPath()));
        mDc.editRecord(SDateTime.getEpochTime(), mRec);
        MainActivity main = start(2).get();
        View frame = main.findViewById(R.id.lay_me_frame);
        main.findViewById(R.id.cps_me_copy_pics).findViewById(R.id.slib_swr_switcher).performClick();
        assertNotNull(frame.findViewById(R.id.slib_ww_tv_message));
        waitFor(() -> frame.findViewById(R.id.slib_ww_tv_message) == null);
        assertNotNull(mDc.locImgLoad().get(pic.getPath()));
    }

    @Test
    public void copySwitchWithNoRecordsClosesWaitingWindowAtOnce() {
        mDc.delRecord(SDateTime.getEpochTime(), mRec);
        MainActivity main = start(2).get();
        main.findViewById(R.id.cps_me_copy_pics).findViewById(R.id.slib_swr_switcher).performClick();
        assertNull(main.findViewById(R.id.lay_me_frame).findViewById(R.id.slib_ww_tv_message));
    }

    @Test
    public void authorsWorksClearsItsDotAndTermsLinksOpenBrowser() {
        ActivityController<MainActivity> mc = start(2);
        MainActivity main = mc.get();
        TextView dot = main.findViewById(R.id.rdtv_me_authors_works);
        assertTrue(dot.getPaddingRight() > 0);
        main.findViewById(R.id.lay_me_authors_works).performClick();
        assertTrue(next(main, SAuthorsWorksActivity.class).get().getIntent()
                .getStringExtra(SBrowserActivity.EXTRA_URL).contains("page=works"));
        mc.pause().resume();
        assertEquals(0, dot.getPaddingRight());

        main.findViewById(R.id.lay_me_terms_of_use).performClick();
        STermsOfUseActivity terms = next(main, STermsOfUseActivity.class).get();
        terms.findViewById(R.id.slib_tua_tv_privacy_policy).performClick();
        assertTrue(next(terms, SBrowserActivity.class).get().getIntent()
                .getStringExtra(SBrowserActivity.EXTRA_URL).contains("page=privacy"));
    }

    @Test
    public void restoreFromMeTabBringsRecordsBackOnDiaryList() throws Exception {
        MainActivity main = start(2).get();
        File file = new File(main.getCacheDir(), "b.txt");
        assertTrue(file.createNewFile());
        for (int button : new int[]{R.id.slib_wp_btn_1, R.id.slib_wp_btn_2}) {
            if (button == R.id.slib_wp_btn_2) mDc.clearAll("records");
            int toasts = ShadowToast.shownToastCount();
            main.findViewById(R.id.lay_me_backup).performClick();
            main.findViewById(button).performClick();
            Intent pick = shadowOf(main).getNextStartedActivity();
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        }
        assertEquals(0, main.getCurPageIndex());
        assertEquals(mRec.content, ((Record) mDc.getPushRecords(-1).get(0)).content);
    }
}
