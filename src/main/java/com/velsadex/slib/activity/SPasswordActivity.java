/*
 * Asks for the password stored in SConfigsBase (set through SPwdProtSwitcher). It stays until the
 * entry matches, then returns RESULT_OK; the back key returns RESULT_CANCELED, and the caller then
 * leaves the app.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SConfigsBase;

public class SPasswordActivity extends SActivityBase implements SIgnoreResumeCheck {
    private static final String TAG = "SPasswordActivity";

    public static void startCheckPassword(SActivityBase activity, SResultCallback cb) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, SPasswordActivity.class), cb);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_password);
        findViewById(R.id.slib_pwa_bt_ok).setOnClickListener(v -> check());
    }

    private void check() {
        EditText input = findViewById(R.id.slib_pwa_et_input);
        String entry = input.getText().toString();
        if (!entry.isEmpty() && entry.equals(SConfigsBase.getPassword())) {
            // Passed (also the splash screen's own check): the next screen need not ask again.
            sCameFromBackground = false;
            setResult(RESULT_OK);
            finish();
        } else {
            input.setText("");
            ((TextView) findViewById(R.id.slib_pwa_tv_msg)).setText(R.string.slib_pwd_wrong);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
