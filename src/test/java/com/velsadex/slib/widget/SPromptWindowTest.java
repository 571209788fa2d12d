/*
 * Tests how SPromptWindow reports the way it closed: a button press reports that button's number
 * and removes the window from its root, while close reports 0.
 */
package com.velsadex.slib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.FrameLayout;

import com.velsadex.slib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SPromptWindowTest {
    /** Buttons report 1 and 2; close() (the back key) reports 0, which callers treat as "stay". */
    @Test
    public void resultTellsHowThePromptClosed() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        // The window is added to this root when opened, which is why the child count can show its
        // removal.
        SPromptWindow pw = new SPromptWindow(root);
        pw.setupButtons("keep", SPromptWindow.BUTTON_PRIMARY, "drop", SPromptWindow.BUTTON_SECONDARY);
        final int[] result = {-1};
        pw.setOnWindowClosed(r -> result[0] = r);

        pw.open(0, "question", null);
        root.findViewById(R.id.slib_wp_btn_2).performClick();
        // The second button reports 2.
        assertEquals(2, result[0]);
        assertEquals(0, root.getChildCount());

        pw.open(0, "question", null);
        pw.close();
        // close() is called with no button pressed and reports 0, and isShowing turns false.
        assertEquals(0, result[0]);
        assertFalse(pw.isShowing());
    }
}
