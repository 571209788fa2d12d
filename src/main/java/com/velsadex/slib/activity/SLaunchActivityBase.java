/*
 * Launch screen base: opens the activity named by mainActivityClass() and finishes. It skips the
 * resume check itself; the main activity runs it.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;

public abstract class SLaunchActivityBase extends SActivityBase implements SIgnoreResumeCheck {

    public abstract Class<?> mainActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, mainActivityClass()));
        finish();
    }
}
