/*
 * A time-picker dialog, the counterpart of SDatePicker: showDialog stores the hour, minute and
 * listener, onCreateDialog opens an Android TimePickerDialog on them in the device's 12/24-hour
 * format, and onTimeSet forwards the chosen time.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class STimePickerDlg extends SDialogBase implements TimePickerDialog.OnTimeSetListener {
    private static final String TAG = "STimePickerDlg";

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    private int mHour;
    private int mMinute;
    private OnTimeSetListener mOnTimeSetListener;

    public static void showDialog(final AppCompatActivity activity, final int hour, final int minute,
                                  final OnTimeSetListener listener) {
        STimePickerDlg dlg = new STimePickerDlg();
        dlg.mHour = hour;
        dlg.mMinute = minute;
        dlg.mOnTimeSetListener = listener;
        dlg.show(activity.getSupportFragmentManager(), TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = requireContext();
        return new TimePickerDialog(ctx, this, mHour, mMinute, DateFormat.is24HourFormat(ctx));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (mOnTimeSetListener != null) {
            mOnTimeSetListener.onTimeSet(hourOfDay, minute);
        }
    }
}
