/*
 * Checks DataController on a fresh store per test: id order, edit and delete, the month-grouped
 * list with header and footer items, per-day queries, the per-day mood map for a month, and the
 * two layers of Configs' draft buffer. Records are placed at a chosen hour of a chosen epoch day,
 * so grouping and ordering are known before each assertion.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseIntArray;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataControllerTest {
    /**
     * Days as epoch-day ints: two days in one month and a day in the month before.
     */
    private static final int MAR5 = (int) LocalDate.of(2024, 3, 5).toEpochDay();
    private static final int MAR9 = (int) LocalDate.of(2024, 3, 9).toEpochDay();
    private static final int FEB28 = (int) LocalDate.of(2024, 2, 28).toEpochDay();

    private DataController mDc;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        Context c = RuntimeEnvironment.getApplication();
        mDc = DataController.getInstance(c);
    }

    private Record add(int depoch, int hour, String content, int mood) {
        Record r = new Record();
        r.content = content;
        r.mood = mood;
        // Day start plus whole hours, e.g. hour 20 lands 72000 s after the day begins.
        r.createdAt = SDateTime.getDayBeginEpoch(depoch) + hour * 3600;
        mDc.addRecord(r.createdAt, r);
        return r;
    }

    private static Record rec(SListViewItem item) {
        return ((RecordItem) item).record;
    }

    @Test
    public void addsEditsDeletesAndListsNewestFirstByMonth() {
        Record feb = add(FEB28, 9, "feb", 1);
        Record mar = add(MAR5, 8, "mar morning", 2);
        Record late = add(MAR5, 20, "mar evening", 3);
        // Ids are positive and grow in insert order.
        assertTrue(feb.id > 0 && mar.id > feb.id);

        mar.content = "edited";
        // Editing passes a time 60 s after creation; the stored record must show the new content
        // and the flag "*".
        mDc.editRecord(mar.createdAt + 60, mar);
        assertEquals("edited", mDc.getRecord(mar.id).content);
        assertEquals("*", mDc.getRecord(mar.id).flag);

        List<SListViewItem> list = mDc.getLocalRecords();
        // Mar header, two Mar records (newest first, only the first showing the date), Feb header, Feb, footer.
        assertEquals(6, list.size());
        assertNull(rec(list.get(0)));
        assertEquals(late.id, rec(list.get(1)).id);
        // The first record of a day carries its day of month as text; the next record on that same
        // day gets an empty string.
        assertEquals("5", ((RecordItem) list.get(1)).monthDate);
        assertEquals(mar.id, rec(list.get(2)).id);
        assertEquals("", ((RecordItem) list.get(2)).monthDate);
        assertNull(rec(list.get(3)));
        assertEquals(feb.id, rec(list.get(4)).id);
        assertNull(rec(list.get(5)));

        // After this delete the list drops from six items to five: the month header stays, since
        // the other record of that month remains.
        mDc.delRecord(late.createdAt + 60, late);
        assertNull(mDc.getRecord(late.id));
        assertEquals(2, mDc.getLocalRecordCount());
        assertEquals(5, mDc.getLocalRecords().size());
    }

    @Test
    public void findsDayRecordsAndMonthMoods() {
        add(MAR5, 8, "older", 2);
        add(MAR5, 20, "newer", 4);
        add(MAR9, 10, "no mood", 0);
        add(FEB28, 9, "last month", 1);

        // One day's items: a header, its two records newest first, and a footer.
        List<SListViewItem> day = mDc.getRecords(MAR5);
        assertEquals(4, day.size()); // header, two records, footer
        assertEquals("newer", rec(day.get(1)).content);
        assertTrue(mDc.hasRecord(MAR9));
        // hasRecord is true for a day holding a record with mood 0 and false for the day after.
        assertFalse(mDc.hasRecord(MAR9 + 1));

        // Queried from the first day of the month, the map holds one entry per day with records in
        // that month, so the earlier month is left out.
        SparseIntArray moods = mDc.getBgList((int) LocalDate.of(2024, 3, 1).toEpochDay());
        assertEquals(2, moods.size());
        // Two records share this day; the value is 4, the mood of the later one.
        assertEquals(4, moods.get(MAR5));
        // Default -1 tells an entry whose mood is 0 apart from a missing entry.
        assertEquals(0, moods.get(MAR9, -1));
    }

    @Test
    public void keepsDraftsThroughConfigs() {
        Record draft = new Record();
        draft.id = Configs.ID_TO_CREATE_NEW;
        draft.content = "saved";
        Configs.saveBufferRecord(draft);
        draft.content = "typing";
        Configs.saveBufferRecordTemp(draft);

        assertEquals("typing", Configs.checkoutBufferRecord(draft.id).content);
        Configs.clearBufferRecordSelfTemp(draft.id);
        assertEquals("saved", Configs.checkoutBufferRecord(draft.id).content);
        Configs.clearBufferRecord(draft.id);
        assertFalse(Configs.hasBufferRecord(draft.id));
        assertNull(Configs.checkoutBufferRecord(draft.id));
    }
}
