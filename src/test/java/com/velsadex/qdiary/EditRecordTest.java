/*
 * Drives the editor through MainActivity's Diary tab and ViewActivity, with a local ApiServer
 * started before MainActivity is built and stopped after each test. The first test saves a new
 * record with weather, mood and a picked image and checks what is stored and listed. The second
 * stops the server, then edits through ViewActivity and checks the stored flag and both screens.
 * The third leaves the editor twice through the back dialog, keeping and then dropping a draft.
 * Started activities are built by hand from the intents the shadows record, since Robolectric does
 * not launch them.
 */
package com.velsadex.qdiary;

import static com.velsadex.qdiary.AppState.idle;
import static com.velsadex.qdiary.AppState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

/** Writing a record from the Diary tab, changing a stored one, drafts and saving without the server. */
@RunWith(RobolectricTestRunner.class)
public class EditRecordTest {
    private ApiServer mServer;
    private DataController mDc;
    private ActivityController<MainActivity> mMain;
    /**
     * The editor's start intent, kept so its result can be delivered back to ViewActivity.
     */
    private Intent mEditIntent;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // The server runs, and its property is set, before MainActivity exists, so the app's
        // requests reach it.
        mServer = AppState.startServer();
        mDc = DataController.getInstance(RuntimeEnvironment.getApplication());
        // Reaches MainActivity through LaunchActivity and the splash, as a real start would.
        mMain = Robolectric.buildActivity(MainActivity.class, AppLauncher.mainIntent()).setup();
        idle();
    }

    @After
    public void tearDown() {
        AppState.stopServer(mServer);
    }

    /** Taps a button that opens the editor (Diary tab's add, ViewActivity's edit) and starts it. */
    private EditActivity open(android.app.Activity from, int buttonId) {
        from.findViewById(buttonId).performClick();
        // The editor is started for a result; the test builds it from the recorded intent after
        // checking its class.
        mEditIntent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), mEditIntent.getComponent().getClassName());
        EditActivity a = Robolectric.buildActivity(EditActivity.class, mEditIntent).setup().get();
        idle();
        return a;
    }

    private static TextView input(EditActivity a) {
        return a.findViewById(R.id.ste_edit_input);
    }

    private static void saveAndWait(EditActivity a) throws Exception {
        a.findViewById(R.id.sib_edit_save).performClick();
        // Waits up to about 5 s for the editor to finish; the save is asynchronous and ends with
        // result code 5.
        waitFor(a::isFinishing);
        assertEquals(5, shadowOf(a).getResultCode());
    }

    private List<String> listed() {
        // Pausing and resuming makes MainActivity rebuild its list from the store; only rows with
        // a content view are read.
        mMain.pause().resume();
        idle();
        RecyclerView rv = mMain.get().findViewById(R.id.slv_today_list).findViewById(R.id.slib_lv_rv_list);
        List<String> res = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.item_tv_content);
            if (tv != null) res.add(tv.getText().toString());
        }
        return res;
    }

    private List<Record> stored() {
        List<Record> res = new ArrayList<>();
        // Header and footer items have no record and are skipped.
        for (Object i : mDc.getRecords("")) if (((RecordItem) i).record != null) res.add(((RecordItem) i).record);
        return res;
    }

    @Test
    public void newRecordSavesWithServerTimeAndShowsInList() throws Exception {
        EditActivity a = open(mMain.get(), R.id.sib_today_add);
        // Save stays hidden until text is entered.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.sib_edit_save).getVisibility());
        input(a).setText("rain all day");
        a.findViewById(R.id.sib_edit_weather).performClick();
        a.findViewById(R.id.sib_wtb_cloudy).performClick();
        a.findViewById(R.id.sib_edit_mood).performClick();
        a.findViewById(R.id.sib_mdb_sad).performClick();
        // The gallery hands back the picked paths.
        a.findViewById(R.id.sib_edit_img).performClick();
        ShadowActivity.IntentForResult g = shadowOf(a).getNextStartedActivityForResult();
        // The gallery result carries the picked paths under this extra key and is delivered with
        // result code 1.
        Intent picked = new Intent().putStringArrayListExtra("EXTRA_RESULT_PATH_LIST",
                new ArrayList<>(List.of("/sdcard/DCIM/a.jpg")));
        shadowOf(a).receiveResult(g.intent, 1, picked);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_edit_images).getVisibility());

        // Time taken before saving; the stored updatedAt must not be earlier.
        int before = SDateTime.getEpochTime();
        saveAndWait(a);
        assertEquals(1, stored().size());
        Record r = stored().get(0);
        assertEquals("rain all day", r.content);
        assertEquals(Weather.CLOUDY, r.weather);
        assertEquals(Mood.SAD, r.mood);
        assertEquals("[\"/sdcard/DCIM/a.jpg\"]", r.getImagesJson());
        // A record saved while the server runs is stored with flag "+".
        assertEquals("+", r.flag);
        assertTrue(r.updatedAt >= before);
        assertTrue(listed().contains("rain all day"));
    }

    @Test
    public void editWithoutServerStillStoresWithOfflineFlag() throws Exception {
        Record r = new Record();
        r.content = "first words";
        mDc.addRecord(SDateTime.getEpochTime(), r);
        // The server stops after the record is stored, so only the edit's save runs without it.
        mServer.stop();
        assertTrue(listed().contains("first words"));
        RecyclerView rv = mMain.get().findViewById(R.id.slv_today_list).findViewById(R.id.slib_lv_rv_list);
        // The only record's bubble click starts ViewActivity, whose intent is read next.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View bub = rv.getChildAt(i).findViewById(R.id.item_lay_bub);
            if (bub != null) bub.performClick();
        }
        ActivityController<ViewActivity> vc = Robolectric.buildActivity(ViewActivity.class,
                shadowOf(mMain.get()).getNextStartedActivity()).setup();

        EditActivity a = open(vc.get(), R.id.sib_view_edit);
        assertEquals("first words", input(a).getText().toString());
        input(a).setText("second thoughts");
        saveAndWait(a);
        Record stored = mDc.getRecord(r.id);
        assertEquals("second thoughts", stored.content);
        // Saved without the server, the record is still stored, with flag "?".
        assertEquals("?", stored.flag);
        // Passing result 5 back lets ViewActivity reload, which resume then shows.
        shadowOf(vc.get()).receiveResult(mEditIntent, 5, null);
        vc.pause().resume();
        assertEquals("second thoughts", ((TextView) vc.get().findViewById(R.id.tv_view_text)).getText().toString());
        assertTrue(listed().contains("second thoughts"));
    }

    @Test
    public void leavingAsksAndKeptDraftComesBack() throws Exception {
        EditActivity a = open(mMain.get(), R.id.sib_today_add);
        input(a).setText("half a thought");
        // Back with unsaved text opens a dialog; its first button is labelled keep.
        a.onBackPressed();
        TextView btnKeep = a.findViewById(com.velsadex.slib.R.id.slib_wp_btn_1);
        assertEquals(a.getString(R.string.keep), btnKeep.getText().toString());
        btnKeep.performClick();
        assertTrue(a.isFinishing());
        // Keeping finishes with result code 2 and stores nothing; the text stays as a draft.
        assertEquals(2, shadowOf(a).getResultCode());
        assertTrue(stored().isEmpty());

        a = open(mMain.get(), R.id.sib_today_add);
        // The next editor opened from the add button loads the kept draft.
        assertEquals("half a thought", input(a).getText().toString());
        a.onBackPressed();
        // The second button ends the editor and drops the draft, so the next editor opens empty.
        a.findViewById(com.velsadex.slib.R.id.slib_wp_btn_2).performClick();
        assertTrue(a.isFinishing());

        a = open(mMain.get(), R.id.sib_today_add);
        assertEquals("", input(a).getText().toString());
    }
}
