/*
 * Draws one calendar day cell whose background is a mood-dependent image picked from five bitmaps,
 * and whose text style marks today, future and past days. initPaints sets up the fill paint and
 * decodes the five bitmaps into static fields shared by every cell. update picks the bitmap and
 * text style for a given day, and drawBg centres the picked bitmap in the cell. Days in the future
 * get no image and cannot be selected.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.calendarview.SCalendarCellView;

public class CalendarCellView extends SCalendarCellView {
    private static final boolean DEBUG = false;
    private static final String TAG = "CalendarCellView";

    /**
     * Decoded only while null, so later cells reuse the bitmaps the first cell decoded instead of
     * decoding them again.
     */
    private static Bitmap bmpBgB;
    private static Bitmap bmpBgG;
    private static Bitmap bmpBgR;
    private static Bitmap bmpBgW;
    private static Bitmap bmpBgY;

    /**
     * Background for the day currently shown; null means drawBg draws nothing.
     */
    private Bitmap mBmpBg = null;
    private Paint mPaintBg;

    private static void log(String msg) {
    }

    public CalendarCellView(Context context) {
        super(context);
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        // Text size is given in dp and converted to pixels for this screen.
        textPaint.setTextSize(SScreen.dpToPx(13f));

        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);

        if (bmpBgB == null)
            bmpBgB = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_cal_bg_b);
        if (bmpBgG == null)
            bmpBgG = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_cal_bg_g);
        if (bmpBgR == null)
            bmpBgR = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_cal_bg_r);
        if (bmpBgW == null)
            bmpBgW = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_cal_bg_w);
        if (bmpBgY == null)
            bmpBgY = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_cal_bg_y);
    }

    @Override
    protected void drawBg(Canvas canvas, float w, float h) {
        if (mBmpBg != null) {
            // Centres the bitmap in the cell, e.g. w=100 with a 60-pixel-wide bitmap gives x=20; a
            // bitmap wider than the cell gets a negative offset and extends equally past both
            // edges.
            float x = (w - mBmpBg.getWidth()) / 2;
            float y = (h - mBmpBg.getHeight()) / 2;
            canvas.drawBitmap(mBmpBg, x, y, mPaintBg);
        }
    }

    @Override
    protected void update(int epochDay, int pageMonthBegin, int monthBeginDepoch) {
        super.update(epochDay, pageMonthBegin, monthBeginDepoch);

        // Cleared first so a reused cell keeps no stale image when the new day is outside the page
        // month, in the future, or has a mood code with no mapped image.
        mBmpBg = null;
        // Only days of the month on the shown page get this styling and a background; other days
        // keep what the superclass set.
        if (pageMonthBegin == monthBeginDepoch) {
            boolean inFuture = inFuture(epochDay);

            int color;
            if (isToday(epochDay)) {
                color = ContextCompat.getColor(getContext(), R.color.colorMajorBlack);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            } else if (inFuture) {
                color = ContextCompat.getColor(getContext(), R.color.colorMajorGray);
                textPaint.setTypeface(Typeface.DEFAULT);
            } else {
                color = ContextCompat.getColor(getContext(), R.color.colorMajorBlack);
                textPaint.setTypeface(Typeface.DEFAULT);
            }
            textPaint.setColor(color);
            // Size is reset on every update together with the typeface and colour.
            textPaint.setTextSize(SScreen.dpToPx(13f));
            if (!inFuture) {
                // This day's mood comes from the shared data controller and is mapped to a
                // background code; any code outside 1 to 5 matches no case and leaves no
                // background.
                int mood = DataController.getInstance(getContext()).getDispBg(epochDay);
                log("mood " + mood);
                int bg = Mood.getCalBg(mood);
                log("bg " + bg);
                switch (bg) {
                    case 1:
                        mBmpBg = bmpBgB;
                        break;
                    case 2:
                        mBmpBg = bmpBgG;
                        break;
                    case 3:
                        mBmpBg = bmpBgR;
                        break;
                    case 4:
                        mBmpBg = bmpBgW;
                        break;
                    case 5:
                        mBmpBg = bmpBgY;
                        break;
                }
            }
        }
    }

    @Override
    protected boolean selectable(int epochDay) {
        // Future days cannot be selected, in line with their gray text and missing background.
        return !inFuture(epochDay);
    }
}
