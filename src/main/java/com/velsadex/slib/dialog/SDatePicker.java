/*
 * A date-picker dialog that takes its current, minimum and maximum dates as "yyyy-MM-dd" strings
 * and reports the chosen date through its own listener. showDialog stores the strings and
 * listener, onCreateDialog parses them into an Android DatePickerDialog with optional bounds, and
 * onDateSet forwards the result.
 */
package com.velsadex.slib.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期对话框
 */
public class SDatePicker extends SDialogBase implements DatePickerDialog.OnDateSetListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDatePicker";

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int dayOfMonth);
    }

    /**
     * Stored as raw strings and parsed only in onCreateDialog; a null or malformed value counts as
     * absent.
     */
    private String mCurDate;
    private String mMinDate;
    private String mMaxDate;

    private void setDate(final String curDate, final String minDate, final String maxDate) {
        mCurDate = curDate;
        mMinDate = minDate;
        mMaxDate = maxDate;
    }

    private OnDateSetListener mOnDateSetListener;

    private void setOnDateSetListener(final OnDateSetListener listener) {
        mOnDateSetListener = listener;
    }

    public static void showDialog(final AppCompatActivity activity,
                                  final String curDate,
                                  final String minDate,
                                  final String maxDate,
                                  final OnDateSetListener listener) {
        SDatePicker dlg = new SDatePicker();
        dlg.setDate(curDate, minDate, maxDate);
        dlg.setOnDateSetListener(listener);
        dlg.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 初始日期
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // An unparsable or null current date falls back to today.
        Calendar calendar = Calendar.getInstance();
        Date date;
        try {
            date = fmt.parse(mCurDate);
        } catch (Exception e) {
            date = new Date();
        }
        calendar.setTime(date);

        Calendar tmpCalendar = Calendar.getInstance();
        // A value of 0 means "no bound", so a failed parse leaves that limit unset.
        long minDate = 0;
        long maxDate = 0;
        try {
            tmpCalendar.setTime(fmt.parse(mMinDate));
            minDate = tmpCalendar.getTimeInMillis();
        } catch (Exception e) {
            //DO NOTHING
        }
        // The start date is clamped up to the minimum. For example, current 2020-01-01 with
        // minimum 2021-05-03 opens on 2021-05-03.
        if (minDate > 0 && (calendar.after(tmpCalendar) == false)) {
            // A clone is needed because tmpCalendar is reused for the maximum date just below.
            calendar = (Calendar) tmpCalendar.clone();
        }
        try {
            tmpCalendar.setTime(fmt.parse(mMaxDate));
            maxDate = tmpCalendar.getTimeInMillis();
        } catch (Exception e) {
            //DO NOTHING
        }

        // MONTH is zero-based (January is 0), which is what DatePickerDialog expects.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Context ctx = getContext();
        if (ctx == null)
            throw new IllegalArgumentException("获取不到Context，无法创建对话框！");

        DatePickerDialog dialog = new DatePickerDialog(ctx, this, year, month, day);
        DatePicker datePicker = dialog.getDatePicker();
        if (minDate > 0)
            datePicker.setMinDate(minDate);
        if (maxDate > 0)
            datePicker.setMaxDate(maxDate);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (mOnDateSetListener != null) {
            mOnDateSetListener.onDateSet(year, month, dayOfMonth);
        }
    }

    private void log(String message) {
    }
}
