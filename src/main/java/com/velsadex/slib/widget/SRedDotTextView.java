/*
 * A text with a red dot after it. SRedDotManager turns the dot on and off through setRedDot.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

public class SRedDotTextView extends AppCompatTextView {
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mRedDot;

    public SRedDotTextView(Context context) {
        this(context, null);
    }

    public SRedDotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotPaint.setColor(Color.RED);
    }

    /**
     * sizeSp is in scale-independent pixels, and colorRes is a colour resource id rather than a
     * colour value.
     */
    public void setText(String text, int sizeSp, int colorRes) {
        setText(text);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setBold(boolean bold) {
        // A null typeface keeps the current font family and only changes the style.
        setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setRedDot(boolean show) {
        mRedDot = show;
        // Room for the dot on the right of the text.
        int r = dotRadius();
        // The dot's centre sits 2r past the end of the text with radius r, so it spans r to 3r
        // past the text, and 4r of right padding leaves r to spare. Hiding the dot sets right
        // padding to 0.
        setPadding(getPaddingLeft(), getPaddingTop(), show ? 4 * r : 0, getPaddingBottom());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRedDot) return;
        int r = dotRadius();
        // The text is measured as a single line. With r = 6, the dot's centre is 12 px right of
        // the text's end and 6 px below the top padding.
        float x = getPaddingLeft() + getPaint().measureText(getText().toString()) + 2 * r;
        canvas.drawCircle(x, getPaddingTop() + r, r, mDotPaint);
    }

    private int dotRadius() {
        // 3 dp rounded to pixels; a density of 2.75 gives 8.25, which rounds to 8.
        return Math.round(3 * getResources().getDisplayMetrics().density);
    }
}
