/*
 * A dialog of number pickers, one column per Info, each with its title, its range from minValue
 * to maxValue shown through the listener's getDisplayValue, and the listener's message for the
 * current value under it. In the list form every change reaches onValueChanged at once; in the
 * confirm form (one Info) the dialog has OK and Cancel buttons and its result listener gets the
 * final value with isPositive.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SNumberPickerDlg extends SDialogBase {
    private static final String TAG = "SNumberPickerDlg";

    public static class Info {
        public String title;
        public int minValue;
        public int maxValue;
        public int value;
        public OnEventListener listener;
    }

    public interface OnEventListener {
        void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal);
        String getDisplayValue(int value);
        /** A hint shown under the picker for this value; null shows none. */
        String getMessage(int value);
    }

    /** The confirm form's answer: the value shown when a button was pressed. */
    public interface OnResultListener {
        void onResult(SNumberPickerDlg dlg, int selectedValue, String tag, boolean isPositive);
    }

    private List<Info> mInfoList = new ArrayList<>();
    private OnResultListener mResultListener;

    /** List form: changes apply live, there are no buttons. */
    public static void showDialog(SActivityBase host, final List<Info> infoList) {
        show(host, infoList, null);
    }

    /** Confirm form: one picker with OK and Cancel, the value goes to the result listener. */
    public static void showDialog(SActivityBase host, final Info info, final OnResultListener l) {
        show(host, Collections.singletonList(info), l);
    }

    private static void show(SActivityBase host, final List<Info> infoList, final OnResultListener l) {
        showDialog(host, new OnShowDialogListener() {
            @Override
            public SNumberPickerDlg newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                SNumberPickerDlg pickerDlg = (SNumberPickerDlg) dlg;
                pickerDlg.mInfoList = new ArrayList<>(infoList);
                pickerDlg.mResultListener = l;
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_number_picker;
    }

    @Override
    protected int windowAt() {
        return WINDOW_AT_CENTER;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        ViewGroup columns = dlg.findViewById(R.id.slib_dnp_lay_columns);
        LayoutInflater inflater = LayoutInflater.from(dlg.getContext());
        final List<NumberPicker> pickers = new ArrayList<>();
        for (final Info info : mInfoList) {
            View column = inflater.inflate(R.layout.slib_item_number_picker, columns, false);
            TextView tvTitle = column.findViewById(R.id.slib_inp_tv_title);
            final TextView tvMessage = column.findViewById(R.id.slib_inp_tv_message);
            NumberPicker picker = column.findViewById(R.id.slib_inp_np_value);
            tvTitle.setText(info.title);
            tvTitle.setVisibility(info.title == null ? View.GONE : View.VISIBLE);

            String[] labels = new String[info.maxValue - info.minValue + 1];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = info.listener != null ? info.listener.getDisplayValue(info.minValue + i)
                        : String.valueOf(info.minValue + i);
            }
            picker.setMinValue(info.minValue);
            picker.setMaxValue(info.maxValue);
            picker.setDisplayedValues(labels);
            picker.setWrapSelectorWheel(false);
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            picker.setValue(info.value);
            showMessage(tvMessage, info, picker.getValue());
            picker.setOnValueChangedListener((p, oldVal, newVal) -> {
                info.value = newVal;
                showMessage(tvMessage, info, newVal);
                if (info.listener != null) {
                    info.listener.onValueChanged(this, oldVal, newVal);
                }
            });
            pickers.add(picker);
            columns.addView(column);
        }

        View buttons = dlg.findViewById(R.id.slib_dnp_lay_buttons);
        if (mResultListener == null) {
            buttons.setVisibility(View.GONE);
            return;
        }
        buttons.setVisibility(View.VISIBLE);
        dlg.findViewById(R.id.slib_dnp_btn_ok).setOnClickListener(v -> finish(pickers, true));
        dlg.findViewById(R.id.slib_dnp_btn_cancel).setOnClickListener(v -> finish(pickers, false));
    }

    private void finish(List<NumberPicker> pickers, boolean isPositive) {
        int value = pickers.isEmpty() ? 0 : pickers.get(0).getValue();
        dismiss();
        if (mResultListener != null) {
            mResultListener.onResult(this, value, getTag(), isPositive);
        }
    }

    private static void showMessage(TextView tv, Info info, int value) {
        String msg = info.listener != null ? info.listener.getMessage(value) : null;
        tv.setText(msg);
        tv.setVisibility(msg == null ? View.GONE : View.VISIBLE);
    }
}
