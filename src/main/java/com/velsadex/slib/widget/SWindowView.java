/*
 * Paints a background color over the whole view and cuts a transparent window out of it, shaped as
 * a circle, rounded rectangle or rectangle, and treats only taps inside that window as clicks. The
 * window geometry needs a nonzero width, so until the first such layout mLayoutPending blocks
 * drawing and touch handling, and a layout listener finishes the setup. setup() replaces color,
 * shape and margins, recomputes the window once layout is done and redraws. Touch events feed
 * SGestureDetector, whose click callback checks the window before performClick and the stored
 * listener run.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

public class SWindowView extends View {
    private static final String TAG = "SWindowView";
    static final boolean DEBUG = false;

    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE = 2;

    private RectF mWindowRect = new RectF();
    /**
     * Half the window width; it is the circle radius and also the corner radius of the rounded
     * rectangle.
     */
    private float mRadius;
    private Paint mMaskPaint;
    private int mBgColor = 0xffffffff;
    private int mShape = SHAPE_CIRCLE;
    /**
     * The defaults of 30 lie above both ratio thresholds, so they are read as dp.
     */
    private float mMarginW = 30;
    private float mMarginTop = 30;
    /**
     * True until the view has been laid out with a nonzero width; while true, onDraw paints
     * nothing and touches are not consumed.
     */
    private boolean mLayoutPending;
    private View.OnClickListener mOnClickListener;
    private SGestureDetector mGestureDetector;

    public SWindowView(Context context) {
        this(context, null);
    }

    public SWindowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SWindowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SWindowView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        // The mask paint punches the window out of the background layer
        mMaskPaint = new Paint(Paint.DITHER_FLAG);
        mMaskPaint.setColor(Color.WHITE);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        mGestureDetector = new SGestureDetector();
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(float x, float y) {
                log("onClicked " + x + ", " + y);
                if (insideWindow(x, y)) {
                    // performClick runs the framework click path with the no-op listener set in
                    // setOnClickListener, then the real listener is called directly, so clicks
                    // outside the window reach neither.
                    SWindowView.this.performClick();
                    if (mOnClickListener != null)
                        mOnClickListener.onClick(SWindowView.this);
                }
            }

            @Override
            public void onDoubleClicked(float x, float y) {
                log("onDoubleClicked " + x + ", " + y);
            }

            @Override
            public void onSwipe(SGestureDetector.SwipeDirection dir, SGestureDetector.SwipeDirection finalDir) {
                log("onSwipe");
            }

            @Override
            public void onPinched(float focusX, float focusY, float dx, float dy, float scaleFactor) {
                log("onPinched " + focusX);
            }
        });
        // Only the first layout with a nonzero width computes the window; later size changes keep
        // the old rectangle unless setup() is called. invalidate() is needed because earlier draws
        // were skipped.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if (getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                    invalidate();
                }
            }
        });
    }

    /**
     * The window is a square as wide as the view minus both side margins. Example: w = 1000 and
     * mMarginW = 0.1 give left = 100, width = 800, a rect from (100, top) to (900, top + 800) and
     * mRadius = 400.
     */
    private void initViewRect() {
        int w = getWidth();
        int h = getHeight();
        if (DEBUG)
            log("w = " + w + " h = " + h);
        float left = 0;
        float top = 0;

        // Margins below the thresholds are ratios of the view size, otherwise dp
        left = mMarginW;
        // Zero and negative margins also fall into the dp branch.
        if (left > 0 && left < 0.5f)
            left = w * left;
        else
            left = SScreen.dpToPx(left);

        top = mMarginTop;
        if (top > 0 && top < 1)
            top = h * top;
        else
            top = SScreen.dpToPx(top);

        float width = w - 2 * left;

        mRadius = width / 2;
        mWindowRect = new RectF(left, top, left + width, top + width);
    }

    private boolean insideWindow(float x, float y) {
        if (mShape == SHAPE_CIRCLE) {
            float centerX = mWindowRect.left + mRadius;
            float centerY = mWindowRect.top + mRadius;
            double distance = Math.hypot(x - centerX, y - centerY);
            // Strict comparison, so points exactly on the circle edge count as outside; round
            // rectangles are tested as plain rectangles, corners included.
            return (distance < mRadius);
        }
        else
            return mWindowRect.contains(x, y);
    }

    private void setupViews() {
        initViewRect();
    }

    private void drawWindow(Canvas canvas) {
        // The offscreen layer makes DST_OUT erase only the background color drawn into it, so
        // whatever lies under the view shows through the window once restoreToCount composites the
        // layer.
        int saveCount = SCanvas.saveLayer(canvas, 0, 0, getWidth(), getHeight(), null);

        canvas.drawColor(mBgColor);

        switch (mShape) {
            case SHAPE_CIRCLE:{
                canvas.drawOval(mWindowRect, mMaskPaint);
            } break;
            case SHAPE_ROUND_RECT:{
                canvas.drawRoundRect(mWindowRect, mRadius, mRadius, mMaskPaint);
            } break;
            default:{
                canvas.drawRect(mWindowRect, mMaskPaint);
            } break;
        }

        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!mLayoutPending) {
            canvas.drawColor(0x00ffffff);
            drawWindow(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before layout lets touches pass to views underneath; a disabled view
        // still consumes them, without gesture handling.
        if (mLayoutPending)
            return false;

        if (!isEnabled())
            return true;

        log("onTouchEvent " + event.getX() + ", " + event.getY());

        boolean done = mGestureDetector.onTouchEvent(event);
        log("mGestureDetector " + done);

        // Always consumes the event so the detector sees the whole touch sequence, not just the
        // down event.
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
        if (l == null)
            super.setOnClickListener(null);
        else
            super.setOnClickListener((v) -> {});
    }

    /**
     * Any shape other than SHAPE_CIRCLE or SHAPE_ROUND_RECT draws and hit-tests as a plain
     * rectangle. Before layout only the fields change; the window is computed on first layout.
     */
    public void setup(int bgColor, int shape, float marginW, float marginTop) {
        mBgColor = bgColor;
        mShape = shape;
        mMarginW = marginW;
        mMarginTop = marginTop;
        if (!mLayoutPending)
            setupViews();
        invalidate();
    }

    private static void log(final String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
