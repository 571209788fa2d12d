/*
 * Tests the settings switchers: the password-protection switch, the copy-pictures switch and the
 * two-sided image switch. Before each test, the settings are set to protection off, an empty
 * password and no picture copying, and a fresh host activity is built. The password switch puts
 * its window into the host's view tree, so the helpers find its input and OK button through the
 * host. tap clicks the inner switch view of a switcher row.
 */
package com.velsadex.slib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSwitchersTest {
    private SActivityBase mHost;

    @Before
    public void setUp() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        // The settings persist between tests, so each test starts from protection off and an empty
        // password.
        SConfigsBase.setPasswordProtection(false);
        SConfigsBase.setPassword("");
        SConfigsBase.setCopyPics(false);
        mHost = Robolectric.buildActivity(SActivityBase.class).setup().get();
    }

    private SPwdProtSwitcher addPwdSwitcher() {
        SPwdProtSwitcher pps = new SPwdProtSwitcher(mHost);
        // The switcher becomes the host's content, so views it adds can be found through the host.
        mHost.setContentView(pps);
        // The second argument is null here.
        pps.setHost(mHost, null);
        return pps;
    }

    private void tap(android.view.View row) {
        row.findViewById(R.id.slib_swr_switcher).performClick();
    }

    private void enter(String text) {
        STextEditor et = mHost.findViewById(R.id.slib_pww_input);
        // Text is set directly on the editor; no key events are sent.
        et.setText(text);
        mHost.findViewById(R.id.slib_pww_ok).performClick();
    }

    @Test
    public void passwordEnteredTwiceTurnsProtectionOn() {
        SPwdProtSwitcher pps = addPwdSwitcher();
        tap(pps);
        // Turning the switch on asks for the password twice. After the second matching entry,
        // protection is on, 1234 is saved and the input window is gone.
        enter("1234");
        enter("1234");
        assertTrue(SConfigsBase.needPasswordProtection());
        assertEquals("1234", SConfigsBase.getPassword());
        assertNull(mHost.findViewById(R.id.slib_pww_input));
    }

    @Test
    public void mismatchedEntriesLeaveProtectionOff() {
        SPwdProtSwitcher pps = addPwdSwitcher();
        tap(pps);
        enter("1234");
        // The second entry differs, so protection stays off and the window stays open with the
        // mismatch message.
        enter("4321");
        assertFalse(SConfigsBase.needPasswordProtection());
        TextView msg = mHost.findViewById(R.id.slib_pww_msg);
        assertEquals(mHost.getString(R.string.slib_pwd_mismatch), msg.getText().toString());
        // The back press closes the window, once.
        assertTrue(pps.onBackPressed());
        assertFalse(pps.onBackPressed());
        assertFalse(SConfigsBase.needPasswordProtection());
    }

    @Test
    public void turningOffNeedsTheRightPassword() {
        SConfigsBase.setPassword("1234");
        SConfigsBase.setPasswordProtection(true);
        SPwdProtSwitcher pps = addPwdSwitcher();
        tap(pps);
        // A wrong password leaves protection on and the window open, so the right entry can
        // follow.
        enter("0000");
        assertTrue(SConfigsBase.needPasswordProtection());
        enter("1234");
        assertFalse(SConfigsBase.needPasswordProtection());
    }

    @Test
    public void copyPicsSwitchAsksForTheCopyWhenTurnedOn() {
        List<String> events = new ArrayList<>();
        SCopyPicsSwitcher cps = new SCopyPicsSwitcher(mHost);
        mHost.setContentView(cps);
        cps.setup(mHost, new SCopyPicsSwitcher.EventHandler() {
            @Override
            public void onSwitchChanged(boolean isOn) {
                events.add("changed " + isOn);
            }

            @Override
            public void onDoCopyPicsRequired() {
                events.add("copy");
            }
        });
        // Turning it on reports the change, then asks for the copy. Turning it off only reports
        // the change, giving the three events below.
        tap(cps);
        assertTrue(SConfigsBase.needCopyPics());
        tap(cps);
        assertFalse(SConfigsBase.needCopyPics());
        assertEquals("[changed true, copy, changed false]", events.toString());
    }

    @Test
    public void imageSwitcherTogglesOnTapOnlyAndReportsTheSide() {
        List<Boolean> sides = new ArrayList<>();
        SImageSwitcher sis = new SImageSwitcher(mHost);
        sis.setOnSideChangedListener(sides::add);
        // Each tap reports one boolean: the first false, the second true.
        sis.performClick();
        sis.performClick();
        // Showing a side from code does not report it.
        sis.setToSideB();
        // The setToSideB call before this tap adds no entry; this tap reports true, like the
        // second, so there are three entries for three taps.
        sis.performClick();
        assertEquals("[false, true, true]", sides.toString());
    }
}
