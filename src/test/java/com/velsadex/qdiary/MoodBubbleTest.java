/*
 * Places a MoodBubble over a full-size clickable view in a plain activity on a fixed 360x720 dp
 * screen, shows it at a point, and checks two things. Touches outside the bubble's body must pass
 * through to the view below. Tapping the smile icon must report Mood.SMILE to the event handler
 * and hide the bubble.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MoodBubbleTest {
    @Test
    public void opensOverItsHostAndReportsTheChosenMood() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(activity);
        List<String> hostTaps = new ArrayList<>();
        View below = new View(activity);
        below.setOnClickListener(v -> hostTaps.add("below"));
        host.addView(below, new FrameLayout.LayoutParams(-1, -1));
        // Added after the clickable view, so the bubble lies on top of it and must pass stray
        // touches down.
        MoodBubble bubble = new MoodBubble(activity);
        host.addView(bubble, new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(host);
        List<Integer> moods = new ArrayList<>();
        bubble.setEventHandler((mood, iconRes) -> moods.add(mood));

        assertFalse(bubble.isShowing());
        // Opens the bubble at (200, 100) within the host.
        bubble.show(host, 200, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bubble.isShowing());
        assertEquals(View.VISIBLE, bubble.getVisibility());

        // A tap away from the body reaches the view below.
        long t = SystemClock.uptimeMillis();
        // A point 5 px from the left edge and 5 px above the bottom, far from a body opened near
        // (200, 100).
        float y = host.getHeight() - 5;
        // Down and up at the same point form a tap, which must reach the view below exactly once.
        host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        host.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hostTaps.size());

        bubble.findViewById(R.id.sib_mdb_smile).performClick();
        // Only the mood is recorded; the icon resource the handler also receives is not checked.
        assertEquals(Mood.SMILE, (int) moods.get(0));
        assertFalse(bubble.isShowing());
        assertEquals(View.GONE, bubble.getVisibility());
    }
}
