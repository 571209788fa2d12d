/*
 * A popup mood picker built on SBubbleBase with a fixed 155 by 155 dp body inflated from
 * lay_mood_bubble. Each time it is about to show, it wires nine buttons, one per mood except NONE.
 * Each button reports its mood code and matching icon to the EventHandler and then hides the
 * bubble. show moves the anchor a little left and up before passing it to the base class.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

public class MoodBubble extends SBubbleBase {
    private static final String TAG = "MoodBubble";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    public MoodBubble(Context context) {
        this(context, null);
    }

    public MoodBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoodBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MoodBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected BodyParams getBodyParams() {
        BodyParams params = new BodyParams();
        // Converted to pixels for the current screen, so the body keeps the same physical size at
        // any density.
        params.width = SScreen.dp2Px(155);
        params.height = SScreen.dp2Px(155);
        return params;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_mood_bubble;
    }

    @Override
    protected void goingToShow() {
        // Listeners are set again on every show; setOnClickListener replaces the earlier ones, so
        // no duplicates pile up.
        findViewById(R.id.sib_mdb_devil).setOnClickListener(v -> {
            // Without a handler the tap still hides the bubble, but the choice is lost.
            if (mEventHandler != null)
                mEventHandler.onItemClick(Mood.DEVIL, R.drawable.img_mood_devil);
            hide();
        });
        findViewById(R.id.sib_mdb_sad).setOnClickListener(v -> {
            if (mEventHandler != null)
                mEventHandler.onItemClick(Mood.SAD, R.drawable.img_mood_sad);
            hide();
        });
        findViewById(R.id.sib_mdb_daze).setOnClickListener(v -> {
            if (mEventHandler != null)
                mEventHandler.onItemClick(Mood.DAZE, R.drawable.img_mood_daze);
            hide();
        });
        findViewById(R.id.sib_mdb_smile).setOnClickListener(v -> {
            if (mEventHandler != null)
                mEventHandler.onItemClick(Mood.SMILE, R.drawable.img_mood_smile);
            hide();
        });
        findViewById(R.id.sib_mdb_cute).setOnClickListener(v -> {
            if (mEventHandler != null)
                mEventHandler.onItemClick(Mood.CUTE, R.drawable.img_mood_cute);
            hide();
        });
        findViewById(R.id.sib_mdb_laugh).setOnClickListener(v -> {
            if (mEventHandler != null)
                mEventHandler.onItemClick(Mood.LAUGH, R.drawable.img_mood_laugh);
            hide();
        });
        findViewById(R.id.sib_mdb_cry).setOnClickListener(v -> {
            if (mEventHandler != null)
                mEventHandler.onItemClick(Mood.CRY, R.drawable.img_mood_cry);
            hide();
        });
        findViewById(R.id.sib_mdb_yes).setOnClickListener(v -> {
            if (mEventHandler != null)
                mEventHandler.onItemClick(Mood.YES, R.drawable.img_mood_yes);
            hide();
        });
        findViewById(R.id.sib_mdb_sick).setOnClickListener(v -> {
            if (mEventHandler != null)
                mEventHandler.onItemClick(Mood.SICK, R.drawable.img_mood_sick);
            hide();
        });
    }

    /**
     * Offsets in dp, converted in show, that shift the bubble left and up from the requested
     * point.
     */
    private static final int GAP_X_IN_DP = 5;
    private static final int GAP_Y_IN_DP = 2;

    @Override
    protected void goingToHide() {
    }

    @Override
    public void show(View parentView, float x, float y) {
        // For example, at a density of 2, an anchor of (100, 100) becomes (90, 96).
        super.show(parentView, x - SScreen.dpToPx(GAP_X_IN_DP), y - SScreen.dpToPx(GAP_Y_IN_DP));
    }

    public interface EventHandler {
        void onItemClick(int mood, int iconRes);
    }

    /**
     * Checked at click time, so it can be set before or after the bubble is shown.
     */
    private EventHandler mEventHandler;

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }
}
