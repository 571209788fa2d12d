/*
 * A tappable hint bubble with a fixed 185 by 80 dp body from lay_no_diary_hint_bubble. A tap on
 * its body calls the EventHandler's onClick, if one is set, and then hides the bubble. show moves
 * the anchor down by two fixed gaps before passing it to the base class.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

public class NoDiaryHintBubble extends SBubbleBase {
    private static final String TAG = "NoDiaryHintBubble";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    public NoDiaryHintBubble(Context context) {
        this(context, null);
    }

    public NoDiaryHintBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoDiaryHintBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NoDiaryHintBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected BodyParams getBodyParams() {
        BodyParams params = new BodyParams();
        params.width = SScreen.dp2Px(185);
        params.height = SScreen.dp2Px(80);
        return params;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_no_diary_hint_bubble;
    }

    /**
     * These two are added together in show to give a 23 dp downward shift.
     */
    private static final int CENTER_GAP_IN_DP = 13;
    private static final int CAL_MARGIN_TOP_IN_DP = 10;

    @Override
    protected void goingToShow() {
        // The listener is set again on each show and replaces the previous one; the bubble hides
        // even when no handler is set.
        findViewById(R.id.sib_ndb_body).setOnClickListener(v -> {
            if (mEventHandler != null)
                mEventHandler.onClick();
            hide();
        });
    }

    @Override
    protected void goingToHide() {
    }

    @Override
    public void show(View parentView, float x, float y) {
        // Only y moves; for example, at a density of 3 the bubble sits 69 px below the requested
        // point.
        super.show(parentView, x, y + SScreen.dpToPx(CENTER_GAP_IN_DP + CAL_MARGIN_TOP_IN_DP));
    }

    public interface EventHandler {
        void onClick();
    }

    private EventHandler mEventHandler;

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }
}
