/*
 * Receives the result of an activity started with SActivityBase.startActivityForResult(Intent,
 * SResultCallback): the result code and the returned intent, which may be null.
 */
package com.velsadex.slib.activity;

import android.content.Intent;

public interface SResultCallback {
    void onResult(int resultCode, Intent data);
}
