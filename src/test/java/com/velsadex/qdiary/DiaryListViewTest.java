/*
 * Draws records from DataController through an SListView set as an activity's content, then checks
 * the rows it lays out, taps and the empty state. The screen is 2000dp tall, so every row is laid
 * out and getChildCount on the RecyclerView sees them all. rows idles the main looper before
 * children are read, because layout runs on it. Blank clicks are gathered through the listener set
 * in setUp.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class DiaryListViewTest {
    private DataController mDc;
    private SListView mList;
    /**
     * Every view the list reports as a blank click, in order.
     */
    private final List<View> mBlankClicks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        Context c = RuntimeEnvironment.getApplication();
        mDc = DataController.getInstance(c);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new SListView(activity);
        activity.setContentView(mList);
        mList.setOnBlankClickListener(mBlankClicks::add);
    }

    private void add(LocalDate day, String content) {
        Record r = new Record();
        r.content = content;
        // Each record sits 10 hours after the start of its day.
        r.createdAt = SDateTime.getDayBeginEpoch((int) day.toEpochDay()) + 10 * 3600;
        mDc.addRecord(r.createdAt, r);
    }

    /**
     * Idling first lets the RecyclerView finish laying out the items handed to init.
     */
    private RecyclerView rows() {
        shadowOf(Looper.getMainLooper()).idle();
        return mList.findViewById(R.id.slib_lv_rv_list);
    }

    /**
     * A real down-then-up touch 50 ms apart at one point goes through the list's touch handling,
     * which performClick would bypass; blank-click detection depends on where the tap lands.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void drawsRecordsNewestFirstWithHeadersAndFooterAndRoutesTaps() {
        add(LocalDate.of(2024, 2, 28), "feb");
        add(LocalDate.of(2024, 3, 5), "mar");
        List<SListViewItem> items = mDc.getRecords("");
        List<RecordItem> clicked = new ArrayList<>();
        // Each record item gets a handler that collects the items whose bubble is clicked.
        for (SListViewItem i : items) ((RecordItem) i).setEventHandler(clicked::add);
        mList.addResizableFontItem(R.id.item_tv_content, 12, 14, 15);
        // Font items are registered before init; the layout map from RecordItem picks each row's
        // layout by its view type.
        mList.init(items, RecordItem.getLayoutResMap());

        RecyclerView rv = rows();
        // Mar header, mar, Feb header, feb, footer.
        assertEquals(5, rv.getChildCount());
        assertEquals("mar", ((TextView) rv.getChildAt(1).findViewById(R.id.item_tv_content)).getText().toString());
        assertEquals("feb", ((TextView) rv.getChildAt(3).findViewById(R.id.item_tv_content)).getText().toString());
        // The month header row hides its top line; the record row below shows it.
        assertEquals(View.INVISIBLE, rv.getChildAt(0).findViewById(R.id.item_node_line_top).getVisibility());
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.item_node_line_top).getVisibility());

        // Row 3 is the earlier month's record, so the handler must receive that item.
        rv.getChildAt(3).findViewById(R.id.item_lay_bub).performClick();
        assertEquals(1, clicked.size());
        assertEquals("feb", clicked.get(0).record.content);

        // A tap on a row is no blank click; one below the last row is.
        View last = rv.getChildAt(4);
        // One pixel below the top of the last row (the footer) is still on a row.
        tap(rv, 10, last.getTop() + 1);
        assertEquals(0, mBlankClicks.size());
        // 20 px below the last row is empty space, which counts as a blank click.
        tap(rv, 10, last.getBottom() + 20);
        assertEquals(1, mBlankClicks.size());
    }

    @Test
    public void emptyListShowsEmptyUiOnlyWhenGivenAndPassesItsClick() {
        mList.setEmptyUi(R.drawable.img_empty1, "nothing yet", 0, 0);
        // No records have been added, so the list starts empty.
        mList.init(mDc.getRecords(""), RecordItem.getLayoutResMap());
        rows();
        View empty = mList.findViewById(R.id.slib_lv_lay_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("nothing yet", ((TextView) mList.findViewById(R.id.slib_lv_tv_empty)).getText().toString());
        // A click on the empty layout is reported as a blank click with the list itself as its
        // view.
        empty.performClick();
        assertEquals(1, mBlankClicks.size());
        assertSame(mList, mBlankClicks.get(0));

        // A search that found nothing passes no art, and the list shows none.
        mList.setEmptyUi(0, "", 0, 0);
        assertEquals(View.GONE, empty.getVisibility());
    }
}
