/*
 * Calendar month grid that fills each day cell from item_calendar_view. Days outside the page's
 * month are blanked, future days are grey and cannot be selected, and past or current days take a
 * background chosen by an optional DisplayEventHandler. The handler is attached through
 * setDisplayEventHandler and is asked once per in-month, non-future cell inside itemUpdate. With
 * no handler set, no cell gets a background image.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.widget.calendarview.SCalendarView;

import java.util.Locale;

@SuppressWarnings("SameParameterValue")
public class CalendarView extends SCalendarView {
    private static final String TAG = "CalendarView";
    private static final boolean DEBUG = false;

    /**
     * Returns a drawable resource id for the background of a past or current day, given its epoch
     * day and grid position; returning 0 leaves the cell without an image.
     */
    public interface DisplayEventHandler {
        int getBarBg(int epochDay, int row, int col);
    }

    /**
     * Stays null until setDisplayEventHandler is called, and itemUpdate checks for null before
     * using it.
     */
    private DisplayEventHandler mDisplayEventHandler;

    public CalendarView(@NonNull Context context) {
        this(context, null);
    }

    public CalendarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CalendarView(@NonNull Context context, @Nullable AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_calendar_view;
    }

    /**
     * Future days can't be selected, which matches the grey text itemUpdate gives them.
     */
    @Override
    protected boolean selectable(int epochDay) {
        return !inFuture(epochDay);
    }

    @Override
    protected boolean itemUpdate(ViewGroup rootView, int pageMonthBegin, int epochDay,
                                 int row, int col, int monthBeginDepoch) {
        log("itemUpdate: pageMonthBegin->" + pageMonthBegin + "depoch->" + epochDay + "monthBeginDepoch" +
                ""+"->"+monthBeginDepoch);
        log("itemUpdate: row->"+row+"col->"+col);
        TextView tvDate = rootView.findViewById(R.id.item_tv_date);
        ImageView ivBg = rootView.findViewById(R.id.item_iv_bg);
        boolean valid = false;
        // A cell belongs to the page only when its own month start equals the page's month start,
        // and itemUpdate returns true only for such cells.
        if (pageMonthBegin == monthBeginDepoch) {
            valid = true;
            // The day of the month is the offset from the month start plus one; for example,
            // monthBeginDepoch 19000 and epochDay 19004 give 5.
            int dayNum = (epochDay - monthBeginDepoch + 1);
            tvDate.setText(String.format(Locale.getDefault(), "%d", dayNum));
            // This stays 0 for future days, so their background image is cleared.
            int bg = 0;
            if (inFuture(epochDay)) {
                tvDate.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorMajorGray));
                tvDate.setTypeface(tvDate.getTypeface(), Typeface.NORMAL);
            }else {
                if (null != mDisplayEventHandler) {
                    bg = mDisplayEventHandler.getBarBg(epochDay, row, col);
                }
                tvDate.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorMajorBlack));
                // Each branch sets both colour and style explicitly, so nothing from an earlier
                // day lingers if the cell is reused.
                if (isToday(epochDay)){
                    tvDate.setTypeface(tvDate.getTypeface(), Typeface.BOLD);
                }else {
                    tvDate.setTypeface(tvDate.getTypeface(), Typeface.NORMAL);
                }
            }
            log("itemUpdate ---> bg: "+bg);
            ivBg.setImageResource(bg);
        }else {
            // Cells from neighbouring months are blanked, both text and image, rather than hidden.
            tvDate.setText("");
            ivBg.setImageResource(0);
        }
        return valid;
    }

    @Override
    protected void onPrevBtnClicked() {

    }

    @Override
    protected void onNextBtnClicked() {

    }

    public void setDisplayEventHandler(DisplayEventHandler handler) {
        mDisplayEventHandler = handler;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
