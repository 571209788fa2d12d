/*
 * Shows the diary as a month calendar whose day cells are tinted by the mood stored for each day,
 * with a hint line about missed days, streaks and word totals. The calendar view asks the display
 * handler for each cell's background, and that handler reads mCatBgList. The map is reloaded on
 * every month change and every update(), and the view is then redrawn. Tapping a day that has a
 * record sends the host activity to the list page, while tapping an empty day toggles a bubble
 * that offers to start an entry. Most other taps, scrolling and back hide that bubble.
 */
package com.velsadex.qdiary;

import android.graphics.PointF;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.calendarview.SCalendarView;

public class PageCalendar extends SPageFragmentBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "PageCalendar";

    private CalendarView mCalendarView;
    /**
     * Start of the month on screen, in the calendar's depoch units; it stays 0 until the view
     * first reports a month change, so an update() before that asks the data controller for month
     * 0.
     */
    private int mMonthBeginDepoch;
    private DataController mDc;
    /**
     * Maps a depoch to its mood for the month on screen; it is replaced as a whole on each month
     * change or update().
     */
    private SparseIntArray mCatBgList;
    private NoDiaryHintBubble mNdhBubble;
    private RelativeLayout mLayBody;

    public PageCalendar() {
        super(R.layout.page_calendar);
    }

    @Override
    protected void init() {
        log("init");
        final MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;

        mDc = DataController.getInstance(getContext());

        mLayBody = findViewById(R.id.lay_calendar_body);
        // A tap on the page body outside the calendar dismisses the bubble.
        mLayBody.setOnClickListener(view -> mNdhBubble.hide());

        mMonthBeginDepoch = 0;
        mCalendarView = findViewById(R.id.scv_calendar_view);
        mCalendarView.setDisplayEventHandler((depoch, row, col) -> {
            log("mCatBgList at getBarBg: " + mCatBgList.size());
            log("getBarBg " + depoch + " at r" + row+ "c" + col);
            // Days missing from the map get -1, which goes to Mood.getCalBg like any other mood
            // value.
            int mood = mCatBgList.get(depoch, -1);
            log("getBarBg mood " + mood);
            int bg = Mood.getCalBg(mood);
            log("getBarBg bg " + bg);

            return bg;
        });
        mCalendarView.init(new SCalendarView.EventHandler() {
            @Override
            public void onMonthChanged(int monthBeginDepoch) {
                log("mCatBgList monthBeginDepoch: " + monthBeginDepoch);
                mMonthBeginDepoch = monthBeginDepoch;
                // The map is reloaded before update() so the redraw reads the new month's moods.
                mCatBgList = mDc.getBgList(mMonthBeginDepoch);
                log("mCatBgList: " + mCatBgList.size());
                mCalendarView.update();
            }

            @Override
            public boolean onSelected(int depoch, int row, int col) {
                log("onSelected " + depoch + ", " + row + ", " + col);
                // Days with a record jump to the list page. Other days toggle the bubble, so a
                // second tap on an empty day closes it instead of reopening it.
                if (mDc.hasRecord(depoch)) {
                    activity.scrollToList(depoch);
                    mNdhBubble.hide();
                } else {
                    if (mNdhBubble.isShowing()) {
                        mNdhBubble.hide();
                    } else {
                        PointF pt = mCalendarView.getCenterPoint(row, col);
                        // getCenterPoint can return null, and then no bubble opens.
                        if (pt != null) {
                            openBubble(pt.x, pt.y, depoch);
                        }
                    }
                }
                return false;
            }

            @Override
            public void onBlankClicked(int depoch, int row, int col) {
                mNdhBubble.hide();
            }

            @Override
            public void onScrollStatusChanged(boolean isScrolling) {
                mNdhBubble.hide();
            }
        });

        mNdhBubble = findViewById(R.id.lay_calendar_ndh_bub);
    }

    @Override
    public void update() {
        log("update");

        // Reloads the month already shown, so edits made elsewhere appear when the page is
        // updated.
        mCatBgList = mDc.getBgList(mMonthBeginDepoch);
        log("mCatBgList: " + mCatBgList.size());

        mCalendarView.update();

        updateHint();
    }

    @Override
    public void onTopBtnClick() {
        mNdhBubble.hide();
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;

        mCalendarView.returnToday();
    }

    @Override
    public boolean onBackPressed() {
        // An open bubble consumes the back press; only when it is closed does back reach the base
        // page.
        if (mNdhBubble.isShowing()) {
            mNdhBubble.hide();
            return true;
        }
        return super.onBackPressed();
    }

    private static void log(final String msg) {
        if (BuildConfig.DEBUG && DEBUG) {
            Log.i(TAG, msg);
        }
    }

    private void openBubble(final float px, final float py, final int depoch) {
        // The bubble's action starts EditActivity for the tapped day with -1 and no extra data,
        // the same call PageToday makes for a new record.
        mNdhBubble.setEventHandler(() ->
                EditActivity.startActivityForResult((MainActivity) getHost(), -1, depoch, null));
        mNdhBubble.show(mLayBody, px, py);
    }

    private void updateHint() {
        int lastw = mDc.getLastRecordTime();
        int todayw = SDateTime.getDayBeginEpoch(0);

        log("updateHint last: " + lastw);
        log("updateHint today: " + todayw);

        String hint;
        String word;
        // A last record time of 0 or less means there is no record yet, so only the start-writing
        // prompt is shown.
        if (lastw > 0) {
            int lastd = SDateTime.getDepoch(lastw);
            int todayd = SDateTime.getDepoch(todayw);
            log("updateHint lastDay d: " + lastd);
            log("updateHint todayDay d: " + todayd);
            // With the last record on depoch 100 and today 105, the hint reports 105 - 100 - 1 = 4
            // unwritten days. A last record on day 104 or 105 takes the streak branch instead.
            if (lastd < todayd - 1) {
                word = getString(R.string.some_days_not_write);
                // Each "X" in the resource string is replaced by the number.
                hint = word.replace("X", "" + (todayd - lastd - 1));
            } else {
                int days = mDc.getWriteDays(lastw);
                word = getString(R.string.continue_for_some_days);
                hint = word.replace("X", "" + days);
            }
            int wordCount = mDc.getWordCount();
            // A negative total means word counts are not known yet. The activity is asked to
            // recount and then calls updateHint again, so until then the hint shows only its first
            // line.
            if (wordCount < 0) {
                final MainActivity activity = (MainActivity) getHost();
                if (activity != null) {
                    activity.amendWordCounts(this::updateHint);
                }
            }
            else {
                word = getString(R.string.total_words);
                hint += "\n" + word.replace("X", "" + wordCount);
            }
        } else {
            hint = getString(R.string.start_write_diray);
        }
        TextView tv = findViewById(R.id.tv_calendar_hint);
        tv.setText(hint);
    }
}
