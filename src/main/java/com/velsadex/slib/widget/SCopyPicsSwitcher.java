/*
 * The "copy pictures into the app" switch. A tap stores the new state (SConfigsBase.setCopyPics)
 * and reports it through onSwitchChanged; turning it on also asks the host to copy the pictures
 * already in the diary (onDoCopyPicsRequired). update shows the stored state.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

public class SCopyPicsSwitcher extends LinearLayout {
    public interface EventHandler {
        void onSwitchChanged(boolean isOn);

        void onDoCopyPicsRequired();
    }

    private EventHandler mHandler;

    public SCopyPicsSwitcher(Context context) {
        this(context, null);
    }

    public SCopyPicsSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.slib_switcher_row, this, true);
        ((TextView) findViewById(R.id.slib_swr_text)).setText(R.string.slib_copy_pics);
    }

    public void setup(SActivityBase host, EventHandler h) {
        mHandler = h;
        SImageSwitcher sis = findViewById(R.id.slib_swr_switcher);
        // Side B is "on".
        sis.setOnSideChangedListener(isSideA -> {
            boolean on = !isSideA;
            SConfigsBase.setCopyPics(on);
            if (mHandler == null) return;
            mHandler.onSwitchChanged(on);
            if (on) {
                mHandler.onDoCopyPicsRequired();
            }
        });
        update();
    }

    public void update() {
        SImageSwitcher sis = findViewById(R.id.slib_swr_switcher);
        if (SConfigsBase.needCopyPics()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }
    }

    /**
     * Nothing of its own stays open, so the back press is never consumed here.
     */
    public boolean onBackPressed() {
        return false;
    }
}
