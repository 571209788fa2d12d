/*
 * Builds a CalendarView in a plain activity and wires it as PageCalendar does, with one record of
 * mood 4 stored a minute into today. Each month change loads that month's background list from
 * DataController.getBgList and redraws, and each cell draw maps a day's mood through
 * Mood.getCalBg. Every callback appends to mEvents, so tests can check that the month report comes
 * first as well as which day was selected or which blank cell was clicked. Cells are found by
 * their date text, so a test reads the background resource that day actually got.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.calendarview.SCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MoodCalendarTest {
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Today as a count of days since the epoch, the same unit LocalDate.ofEpochDay reads.
     */
    private final int mToday = SDateTime.getDepoch(0);
    private DataController mDc;
    private CalendarView mCal;
    private SparseIntArray mBgList;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        Context c = RuntimeEnvironment.getApplication();
        mDc = DataController.getInstance(c);
        Record r = new Record();
        r.content = "today";
        r.mood = 4;
        // Sixty seconds after the start of today, so the record falls inside today.
        r.createdAt = SDateTime.getDayBeginEpoch(mToday) + 60;
        mDc.addRecord(r.createdAt, r);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mCal = new CalendarView(activity);
        activity.setContentView(mCal);
        // The same lookup PageCalendar makes: the month's newest moods through Mood.getCalBg.
        mCal.setDisplayEventHandler((depoch, row, col) -> {
            mEvents.add("draw");
            // Days with no entry in the list pass -1 to Mood.getCalBg.
            return Mood.getCalBg(mBgList.get(depoch, -1));
        });
        mCal.init(new SCalendarView.EventHandler() {
            @Override
            public void onMonthChanged(int monthBeginDepoch) {
                mEvents.add("month " + monthBeginDepoch);
                // The list is loaded before update(), so the redraw that follows sees this month's
                // moods.
                mBgList = mDc.getBgList(monthBeginDepoch);
                mCal.update();
            }

            @Override
            public boolean onSelected(int depoch, int row, int col) {
                mEvents.add("selected " + depoch);
                return false;
            }

            @Override
            public void onBlankClicked(int depoch, int row, int col) {
                mEvents.add("blank " + depoch);
            }

            @Override
            public void onScrollStatusChanged(boolean isScrolling) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cell showing day d of the page on screen. */
    private ViewGroup cell(int d) {
        // The same number can appear in several views, such as days of neighbouring months, so
        // only a shown item_tv_date with exactly that text counts; it throws when none matches.
        ArrayList<View> found = new ArrayList<>();
        mCal.findViewsWithText(found, "" + d, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() == R.id.item_tv_date && v.isShown() && ((TextView) v).getText().toString().equals("" + d)) {
                return (ViewGroup) v.getParent();
            }
        }
        throw new AssertionError("no cell " + d);
    }

    private static int bgRes(ViewGroup cell) {
        // The shadow gives the resource id the background drawable was made from.
        return shadowOf(((ImageView) cell.findViewById(R.id.item_iv_bg)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void reportsMonthFirstAndMarksDaysByMood() {
        int monthBegin = (int) LocalDate.ofEpochDay(mToday).withDayOfMonth(1).toEpochDay();
        assertEquals("month " + monthBegin, mEvents.get(0));
        // The month is reported exactly once at start-up.
        assertEquals(1, mEvents.stream().filter(e -> e.startsWith("month")).count());

        int day = LocalDate.ofEpochDay(mToday).getDayOfMonth();
        ViewGroup today = cell(day);
        assertEquals(Mood.getCalBg(4), bgRes(today));
        // Yesterday has no record and gets img_cal_bg_w; on the 1st yesterday is in the previous
        // month, so the check is skipped.
        if (day > 1) assertEquals(R.drawable.img_cal_bg_w, bgRes(cell(day - 1)));

        today.performClick();
        assertEquals("selected " + mToday, mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void nextMonthIsFutureAndNotSelectable() {
        mCal.findViewById(R.id.slib_cal_btn_next).performClick();
        // Two seconds lets the page change finish before cells are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LocalDate next = LocalDate.ofEpochDay(mToday).withDayOfMonth(1).plusMonths(1);
        assertTrue(mEvents.contains("month " + next.toEpochDay()));

        ViewGroup first = cell(1);
        // A future day gets no background drawable, and clicking it reports a blank click with
        // next month's first day.
        assertEquals(null, ((ImageView) first.findViewById(R.id.item_iv_bg)).getDrawable());
        first.performClick();
        assertEquals("blank " + next.toEpochDay(), mEvents.get(mEvents.size() - 1));
    }
}
