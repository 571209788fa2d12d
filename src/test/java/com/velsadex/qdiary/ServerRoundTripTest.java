/*
 * Runs sign-in, settings sync and record sync against the local ApiServer; setUp builds
 * MainActivity for a context and saves an empty SUserAcc, so each test starts signed out.
 * signInHere creates a server account and saves its id and token as the local account. checkIn
 * enables SCoreApi on the app's API prefix and returns the error code accountCheckIn reports.
 * serverRecord pulls a user's records from the server and decodes the one with the given id. Tests
 * wait with AppState.waitFor for SyncTask to return to IDLE or for the server to hold settings.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.platform.SSyncTaskBase;
import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.ApiServer;

/**
 * Sign-in, settings and record sync against the replacement server, started on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {
    private ApiServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        mServer = AppState.startServer();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new SUserAcc().save();
    }

    @After
    public void tearDown() {
        AppState.stopServer(mServer);
    }

    /**
     * Each siid signs in as a separate device on the same server account.
     */
    private ApiServer.Account signInHere(String siid) {
        ApiServer.Account a = mServer.signIn("qq", siid);
        SUserAcc acc = new SUserAcc();
        acc.id = a.id;
        acc.token = a.token;
        acc.save();
        return a;
    }

    private int checkIn() throws Exception {
        SCoreApi.getInstance().enable(SAppInfo.getApiUrlPrefix(mActivity), mActivity);
        // Stays -1 until the callback delivers a code, which is what the wait watches for.
        int[] err = {-1};
        SCoreApi.getInstance().accountCheckIn(mActivity, (code, msg) -> err[0] = code);
        AppState.waitFor(1000, () -> err[0] >= 0);
        return err[0];
    }

    @Test
    public void signInFromMeTabStoresAccountAndUploadsSettings() throws Exception {
        PageMe page = new PageMe();
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The sync row stays hidden while signed out.
        assertEquals(View.GONE, page.findViewById(R.id.lay_me_sync).getVisibility());

        page.findViewById(R.id.slib_login_lay_body).performClick();
        // Waits until the click has both signed in and uploaded the settings.
        AppState.waitFor(1000, () -> SUserAcc.getId() > 0 && !mServer.getParams(SUserAcc.getId()).isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.lay_me_sync).getVisibility());
        // The uploaded settings must carry the local synchronization setting.
        assertEquals(Configs.getSynchronization(), new Params(mServer.getParams(SUserAcc.getId())).synchronization);
    }

    @Test
    public void newerServerSettingsAreAppliedAfterCheckIn() throws Exception {
        ApiServer.Account a = signInHere("tablet");
        Configs.setFontSize(0);
        Params p = new Params();
        p.load();
        // A timestamp a minute ahead makes the server's settings newer than the local ones, so
        // check-in applies them.
        p.timestamp = SDateTime.getEpochTime() + 60;
        p.fontSize = 2;
        mServer.setParams(a.id, new Gson().toJson(p));

        assertEquals(0, checkIn());
        assertEquals(2, Configs.getFontSize());
    }

    @Test
    public void invalidTokenSignsOut() throws Exception {
        SUserAcc acc = new SUserAcc();
        acc.id = 42;
        acc.token = "stale";
        acc.save();

        // A stale token makes check-in report 100007 and clears the local account id to 0.
        assertEquals(100007, checkIn());
        assertEquals(0, SUserAcc.getId());
    }

    @Test
    public void recordsTravelBothWaysAndDeletesPropagate() throws Exception {
        ApiServer.Account a = signInHere("phone");
        Configs.setSynchronization(3);
        DataController dc = DataController.getInstance(mActivity);
        Record mine = new Record();
        mine.content = "written here";
        dc.addRecord(SDateTime.getEpochTime(), mine);
        Record other = new Record();
        other.id = 500;
        other.content = "from the tablet";
        // The server copy is flagged "+" and stamped now; after the local delete the same record
        // must come back from the server flagged "-".
        other.flag = "+";
        other.updatedAt = SDateTime.getEpochTime();
        mServer.push(a.id, "records", "[" + other.encode() + "]");

        SyncTask task = SyncTask.getInstance(mActivity);
        task.start();
        AppState.waitFor(1000, () -> task.getCurInfo().state == SSyncTaskBase.State.IDLE);
        assertEquals("written here", serverRecord(a.id, mine.id).content);
        assertEquals("from the tablet", dc.getRecord(500).content);

        // The delete is stamped one past the last sync epoch for the account, so the next sync
        // sees it as a change.
        dc.delRecord(dc.syncGetLastEpoch(a.id) + 1, dc.getRecord(mine.id));
        task.start();
        AppState.waitFor(1000, () -> task.getCurInfo().state == SSyncTaskBase.State.IDLE);
        assertEquals("-", serverRecord(a.id, mine.id).flag);
    }

    @Test
    public void syncOffSendsNothing() throws Exception {
        ApiServer.Account a = signInHere("phone");
        Configs.setSynchronization(SyncActivity.SYNC_CONF_OFF);
        Record mine = new Record();
        mine.content = "stays here";
        DataController.getInstance(mActivity).addRecord(SDateTime.getEpochTime(), mine);

        SyncTask.getInstance(mActivity).start();
        // With syncing off there is no state change to wait for, so the test sleeps, idles the
        // looper and expects no records on the server.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mServer.pull(a.id, "records", 0).isEmpty());
    }

    @Test
    public void syncScreenPushesPickedRecord() throws Exception {
        PageMe page = new PageMe();
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.findViewById(R.id.slib_login_lay_body).performClick();
        AppState.waitFor(1000, () -> SUserAcc.getId() > 0 && !mServer.getParams(SUserAcc.getId()).isEmpty());
        long usr = SUserAcc.getId();
        Configs.setSynchronization(SyncActivity.SYNC_CONF_MANUALLY);
        Record mine = new Record();
        mine.content = "push me";
        DataController.getInstance(mActivity).addRecord(SDateTime.getEpochTime(), mine);

        page.findViewById(R.id.lay_me_sync).performClick();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        sync.findViewById(R.id.slib_syncinfo_lay_body).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker dialog is found by its fragment tag; choosing 3 and pressing OK stores the
        // setting and uploads it, and the label for 3 is "Wi-Fi and mobile data".
        Dialog dlg = ((DialogFragment) sync.getSupportFragmentManager().findFragmentByTag("SNumberPickerDlg")).getDialog();
        ((NumberPicker) dlg.findViewById(R.id.slib_inp_np_value)).setValue(3);
        dlg.findViewById(R.id.slib_dnp_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppState.waitFor(1000, () -> new Params(mServer.getParams(usr)).synchronization == 3);
        assertEquals("Wi-Fi and mobile data", text(sync, R.id.slib_syncinfo_tv_config));

        ((RecyclerView) sync.findViewById(R.id.slib_lv_rv_list)).getChildAt(0).performClick();
        sync.findViewById(R.id.slib_syna_sib_opt).performClick();
        AppState.waitFor(1000, () -> SyncTask.getInstance(sync).getCurInfo().state == SSyncTaskBase.State.IDLE);
        assertEquals("push me", serverRecord(usr, mine.id).content);
        assertEquals("Everything is synced", text(sync, R.id.slib_syna_tv_sync_msg));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once a second has passed, the message area must be taller than the list.
        assertTrue(sync.findViewById(R.id.slib_syna_lay_sync_msg).getHeight()
                > sync.findViewById(R.id.slib_syna_slv_list).getHeight());
    }

    private static String text(SyncActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fails with the record id when no pulled record matches; the final return is never reached.
     */
    private Record serverRecord(long usrId, int id) {
        for (String json : mServer.pull(usrId, "records", 0)) {
            Record r = new Record().decode(json);
            if (r.id == id) return r;
        }
        assertFalse("record " + id + " not on the server", true);
        return null;
    }
}
