/*
 * Drives MainActivity under Robolectric from its launch intent through its three tabs by clicking
 * views, then checks list order, search filtering, calendar cells and hints, the empty-day bubble
 * and the Me tab settings. Each test stores its records through DataController before launch(), so
 * the activity finds them when it first builds its pages. The helpers share mMain and mPagedBack:
 * launch() must run before any other helper, and cell() pages the calendar back at most once per
 * test. The settings test also runs a local ApiServer and watches when the changed parameters
 * arrive there.
 */
package com.velsadex.qdiary;

import static com.velsadex.qdiary.AppState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ApiServer;

/** The three tabs of MainActivity, driven by their views from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class TabPagesTest {
    /**
     * Today as a day number, since the tests hand it to LocalDate.ofEpochDay and reach other days
     * by adding or subtracting whole days.
     */
    private final int mToday = SDateTime.getDepoch(0);
    private MainActivity mMain;
    /**
     * Set once cell() has clicked the calendar's previous-month button, so a later cell() call for
     * another earlier-month day does not page back a second time.
     */
    private boolean mPagedBack;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from AppState's reset state before it stores
        // its own records.
        AppState.reset();
    }

    /**
     * Stores a record with the given text and mood, dated a number of minutes past the start of
     * the given day.
     */
    private void add(int depoch, int minute, String content, int mood) {
        Record r = new Record();
        r.content = content;
        r.mood = mood;
        // The day start is in seconds, so minute 600 lands at 10:00 of that day, and minute 1
        // lands one minute after midnight.
        r.createdAt = SDateTime.getDayBeginEpoch(depoch) + minute * 60;
        // The record is keyed by its own creation time, and it must be added before launch() for
        // the Diary list to show it.
        DataController.getInstance(RuntimeEnvironment.getApplication()).addRecord(r.createdAt, r);
    }

    private void launch() {
        // Setup takes the activity through create, start and resume, and idle() runs the work it
        // posted. The loop after this drains any activity it started while launching, so started()
        // later returns only launches caused by a test's own clicks.
        mMain = Robolectric.buildActivity(MainActivity.class, AppLauncher.mainIntent()).setup().get();
        idle();
        while (shadowOf(mMain).getNextStartedActivity() != null) ;
    }

    /**
     * Every helper that clicks also idles the looper, so handlers posted by the click have run
     * before the test asserts anything.
     */
    private void click(int id) {
        mMain.findViewById(id).performClick();
        idle();
    }

    /**
     * Tabs are the bar's children in order: the tests use 0 for the Diary list, 1 for the Calendar
     * and 2 for the Me page.
     */
    private void tab(int i) {
        ((ViewGroup) mMain.findViewById(R.id.slib_tabs_lay_bar)).getChildAt(i).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    /**
     * Each call removes and returns the next started intent, so two calls in a row see two
     * successive launches.
     */
    private Intent started() {
        return shadowOf(mMain).getNextStartedActivity();
    }

    /** Contents of the Diary tab's record rows, top down. */
    private List<String> listed() {
        // Only rows the RecyclerView has laid out are its children, and rows without a content
        // text view are skipped, so the list holds record texts only.
        RecyclerView rv = mMain.findViewById(R.id.slv_today_list).findViewById(R.id.slib_lv_rv_list);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.item_tv_content);
            if (tv != null) list.add(tv.getText().toString());
        }
        return list;
    }

    /** The Calendar tab's cell of a day, paging back to its month first (once). */
    private ViewGroup cell(int depoch) {
        // Only the month value is compared with today's. Any day in another month is taken to lie
        // in the previous one, so a single prev click reaches it; for example, on the 2nd of a
        // month, mToday - 3 falls in the month before.
        LocalDate d = LocalDate.ofEpochDay(depoch);
        if (d.getMonthValue() != LocalDate.ofEpochDay(mToday).getMonthValue() && !mPagedBack) {
            mPagedBack = true;
            click(R.id.slib_cal_btn_prev);
            // Two seconds of looper time let the delayed work from the month change run before the
            // cells are searched.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        ArrayList<View> found = new ArrayList<>();
        // The text search matches substrings, so looking for "1" also finds "10" and "21". The
        // loop below keeps only date views that are shown and whose text is exactly the day
        // number.
        mMain.findViewById(R.id.scv_calendar_view).findViewsWithText(found, "" + d.getDayOfMonth(), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() == R.id.item_tv_date && v.isShown() && ((TextView) v).getText().toString().equals("" + d.getDayOfMonth())) {
                // The date text sits inside the cell layout, so its parent is returned as the
                // clickable cell.
                return (ViewGroup) v.getParent();
            }
        }
        // Fails the test when no shown cell carries the day's number.
        throw new AssertionError("no cell " + d);
    }

    @Test
    public void diaryListsNewestFirstAndNarrowsBySearchAndCalendarDay() {
        // One record from 40 days ago at 10:00 and one from one minute into today, expected newest
        // first.
        add(mToday - 40, 600, "old walk", 0);
        add(mToday, 1, "rain today", 0);
        launch();
        assertEquals(Arrays.asList("rain today", "old walk"), listed());

        // The top icon of the tab bar opens the Diary search bar; typing "walk" then narrows the
        // list to the older record.
        click(R.id.slib_tabs_iv_top);
        assertTrue(((SearchBar) mMain.findViewById(R.id.scb_today_search_bar)).isShowing());
        ((TextView) mMain.findViewById(R.id.sbr_ste_search)).setText("walk");
        idle();
        assertEquals(Arrays.asList("old walk"), listed());

        tab(1);
        // Tapping today's cell returns to the Diary page, filters the list to that day and puts
        // the day's date string in the search bar.
        cell(mToday).performClick();
        idle();
        assertEquals(0, mMain.getCurPageIndex());
        assertEquals(Arrays.asList("rain today"), listed());
        assertEquals(Record.getDepochString(mToday), text(R.id.sbr_tv_search));

        // Clearing the search brings both records back.
        click(R.id.sbr_sib_clear);
        assertEquals(2, listed().size());
    }

    @Test
    public void emptyDiaryBlankTapStartsNewRecord() {
        launch();
        // With no records, the list shows its empty layout, and tapping that starts EditActivity.
        click(R.id.slib_lv_lay_empty);
        assertEquals(EditActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void calendarMarksMoodsHintsAndEmptyDayBubbleStartsRecordThatDay() {
        // Two records three days back: one with text and mood 4, one with no text.
        int day = mToday - 3;
        add(day, 600, "ab cd", 4);
        // Pictures only, no text: counts 0 words.
        add(day, 500, "", 0);
        launch();
        tab(1);
        // The cell's background image must come from the calendar background resource for mood 4.
        assertEquals(Mood.getCalBg(4), shadowOf(((ImageView) cell(day).findViewById(R.id.item_iv_bg))
                .getDrawable()).getCreatedFromResId());
        // The expected hint is built from the app's own string resources, with their X
        // placeholders replaced by 2 and 4.
        assertEquals(mMain.getString(R.string.some_days_not_write).replace("X", "2") + "\n"
                + mMain.getString(R.string.total_words).replace("X", "4"), text(R.id.tv_calendar_hint));

        // Picks a neighbour of the seeded day in the same month: the day before, unless the seeded
        // day is the 1st, in which case the 2nd is used.
        int empty = LocalDate.ofEpochDay(day).getDayOfMonth() > 1 ? day - 1 : day + 1;
        cell(empty).performClick();
        idle();
        // An empty day opens the hint bubble instead of filtering the list. Its body then starts
        // EditActivity, passing that day in EXTRA_DEPOCH.
        assertTrue(((NoDiaryHintBubble) mMain.findViewById(R.id.lay_calendar_ndh_bub)).isShowing());
        click(R.id.sib_ndb_body);
        Intent edit = started();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(empty, edit.getIntExtra("EXTRA_DEPOCH", 0));
    }

    @Test
    public void emptyDayBubbleOpensInsideTheScreenOnFirstTap() {
        launch();
        tab(1);
        // The latest past Sunday: the calendar's leftmost column.
        int dow = LocalDate.ofEpochDay(mToday).getDayOfWeek().getValue() % 7;
        cell(mToday - (dow == 0 ? 7 : dow)).performClick();
        idle();
        NoDiaryHintBubble bubble = mMain.findViewById(R.id.lay_calendar_ndh_bub);
        View body = bubble.getChildAt(0);
        // The bubble's body must lie fully inside the bubble's width even when it opens from the
        // leftmost column.
        assertTrue(body.getLeft() >= 0 && body.getRight() <= bubble.getWidth());
    }

    @Test
    public void meTabSettingsApplyUploadOnceAndRowsOpenTheirPages() throws Exception {
        // A local server for this test only. The finally block stops it even when an assertion
        // fails.
        ApiServer server = AppState.startServer();
        try {
            add(mToday, 1, "some text", 0);
            launch();
            // Signs in on the server and saves the same id and token as the app's account, so
            // uploads can be looked up by that account id.
            ApiServer.Account a = server.signIn("qq", "me");
            SUserAcc acc = new SUserAcc();
            acc.id = a.id;
            acc.token = a.token;
            acc.save();
            RecyclerView rv = mMain.findViewById(R.id.slv_today_list).findViewById(R.id.slib_lv_rv_list);
            // Child 1 is taken as the record's row; its text size is compared again after the font
            // change.
            float before = ((TextView) rv.getChildAt(1).findViewById(R.id.item_tv_content)).getTextSize();

            tab(2);
            assertEquals("V1.7.38", text(R.id.tv_me_ver_set));
            click(R.id.lay_me_font);
            NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.slib_inp_np_value);
            // Calls the picker's listener directly, moving from the current font size to 2, which
            // the Me page then labels as large.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, Configs.getFontSize(), 2);
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(2, Configs.getFontSize());
            assertEquals(mMain.getString(R.string.slib_fz_large), text(R.id.tv_me_font_set));
            // Lets 600 ms of looper time pass after the first change, before the next two settings
            // change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

            click(R.id.lay_me_style);
            Dialog dlg = ShadowDialog.getLatestDialog();
            RecyclerView styles = dlg.findViewById(R.id.sbs_dlg_slv_list).findViewById(R.id.slib_lv_rv_list);
            // Picking the third style row makes new records take background 2.
            styles.getChildAt(2).findViewById(R.id.item_lay_item).performClick();
            dlg.dismiss();
            assertEquals(2, new Record().bg);
            boolean wasOn = Configs.isNotificationOn();
            click(R.id.sis_me_notification);
            assertEquals(!wasOn, Configs.isNotificationOn());

            // 1.2 s after the first change but 0.6 s after the last one: nothing sent yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // Real sleep gives any background sender time to run, so an empty result really means
            // nothing was sent yet.
            Thread.sleep(300);
            assertTrue(server.getParams(a.id).isEmpty());
            // Now 1.1 s after the last change. The loop polls for up to 300 × 10 ms = 3 s for the
            // upload to reach the server's thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (int i = 0; i < 300 && server.getParams(a.id).isEmpty(); i++) Thread.sleep(10);
            // A single upload must carry all three changed settings.
            Params sent = new Params(server.getParams(a.id));
            assertEquals(2, sent.fontSize);
            assertEquals(2, sent.bgId);
            assertEquals(!wasOn, sent.isNotificationOn);

            tab(0);
            // Back on the Diary tab, the same row's text must be larger than before the font
            // change.
            assertTrue(((TextView) rv.getChildAt(1).findViewById(R.id.item_tv_content)).getTextSize() > before);

            tab(2);
            // Share opens a chooser, and scoring opens the store page and records that the user
            // scored.
            click(R.id.lay_me_share);
            assertEquals(Intent.ACTION_CHOOSER, started().getAction());
            click(R.id.lay_me_score);
            assertEquals("market://details?id=com.velsadex.qdiary", started().getDataString());
            // SConfigsBase keeps its preferences in a private static field, read here by
            // reflection to check the flag.
            Field sp = SConfigsBase.class.getDeclaredField("sSp");
            sp.setAccessible(true);
            assertTrue(((SharedPreferences) sp.get(null)).getBoolean("ALREADY_SCORED", false));
        } finally {
            AppState.stopServer(server);
        }
    }
}
