/*
 * Tests the number picker dialog in two ways: through the font-size picker, and through a generic
 * confirm form. The dialog is shown as a fragment on a host activity and is found by its tag after
 * the main looper runs. Changes are driven by calling the picker's listener directly, or by
 * setting its value and pressing OK.
 */
package com.velsadex.slib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.NumberPicker;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.platform.SFont;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SNumberPickerDlgTest {
    private SActivityBase mHost;

    @Before
    public void setUp() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        // A known starting size, so the 18 read below can only come from the picker.
        SConfigsBase.setFontSize(12);
        mHost = Robolectric.buildActivity(SActivityBase.class).setup().get();
    }

    private Dialog shownDialog() {
        // Showing a dialog fragment commits a transaction that runs on the main looper; until it
        // is drained, findFragmentByTag returns null.
        shadowOf(Looper.getMainLooper()).idle();
        SNumberPickerDlg dlg = (SNumberPickerDlg) mHost.getSupportFragmentManager()
                .findFragmentByTag("SNumberPickerDlg");
        return dlg.getDialog();
    }

    @Test
    public void fontSizeChoiceReachesListenerAndIsSaved() {
        final int[] reported = {0};
        SFont.showPickerDlg(mHost, fontSize -> reported[0] = fontSize);
        NumberPicker picker = shownDialog().findViewById(R.id.slib_inp_np_value);

        // The change listener is called directly with index 3, which the test expects to map to
        // size 18. The same size must reach both the listener and the saved settings.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 3);

        assertEquals(18, reported[0]);
        assertEquals(18, SConfigsBase.getFontSize());
    }

    @Test
    public void confirmFormReportsPickedValueAsPositive() {
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.minValue = 0;
        info.maxValue = 2;
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal) {}
            // Gives the three values 0 to 2 their labels, v0 to v2.
            @Override
            public String getDisplayValue(int value) { return "v" + value; }
            @Override
            public String getMessage(int value) { return null; }
        };
        final int[] result = {-1};
        final boolean[] positive = {false};
        SNumberPickerDlg.showDialog(mHost, info, (dlg, value, tag, isPositive) -> {
            result[0] = value;
            positive[0] = isPositive;
        });
        Dialog dialog = shownDialog();
        NumberPicker picker = dialog.findViewById(R.id.slib_inp_np_value);
        // NumberPicker.setValue does not fire the change listener, so only the OK press below can
        // report the value.
        picker.setValue(2);
        dialog.findViewById(R.id.slib_dnp_btn_ok).performClick();

        assertEquals(2, result[0]);
        // OK is expected to report the chosen value with isPositive true.
        assertTrue(positive[0]);
    }
}
