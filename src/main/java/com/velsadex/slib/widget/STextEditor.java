/*
 * A text editor. open focuses it and shows the soft keyboard; closeSoftKeyboard hides it again.
 * setText runs the TextWatchers as any EditText does, which SearchBar and EditActivity rely on.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class STextEditor extends AppCompatEditText {
    public STextEditor(Context context) {
        super(context);
    }

    public STextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The keyboard is asked for once the view is attached, so a call from onCreate works too.
     */
    public void open(Activity host) {
        requestFocus();
        post(() -> {
            InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void closeSoftKeyboard(STextEditor editor) {
        if (editor == null) return;
        InputMethodManager imm = (InputMethodManager) editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        }
        editor.clearFocus();
    }
}
