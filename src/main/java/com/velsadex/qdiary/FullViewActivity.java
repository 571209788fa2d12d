/*
 * Full-screen viewer for one diary record's images, opened at a given image index. The record is
 * looked up in onCreate from the passed diary id. Each resume rebuilds the SPhotoViewer pager from
 * its image list, or finishes when no record was found, and any click the pager reports closes the
 * screen.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SPhotoViewer;

public class FullViewActivity extends SActivityBase {
    private static final String TAG = "FullViewActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
    private static final String EXTRA_INDEX = "EXTRA_INDEX";

    private int mIndex;
    private DataController mDc;
    private Record mRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullscreen = true;
        passwordProtectLayResId = R.id.lay_fvw_password_protect;
        needCheckStoragePermission = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_view);

        mDc = DataController.getInstance(this);

        // Must follow mDc's assignment because it reads the record through it.
        parseIntentExtra();
    }

    @Override
    public void onResume() {
        super.onResume();

        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_zoom_exit);
    }

    @Override
    public void onDestroy() {
        SPhotoViewer pager = findViewById(R.id.spv_fvw_pager);
        // Releases the pager before the activity is torn down.
        pager.onRelease();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);
    }

    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int diaryId = extras.getInt(EXTRA_DIARY_ID, -1);
            mIndex = extras.getInt(EXTRA_INDEX, 0);
            // A missing or negative id leaves mRecord null, which makes update() finish the
            // activity.
            if (diaryId >= 0) {
                mRecord = mDc.getRecord(diaryId);
                LocalImagesTask.getInstance(this).check(mRecord);
            }
        }
    }

    private void update() {
        if (mRecord == null) {
            finish();
        } else {
            SPhotoViewer pager = findViewById(R.id.spv_fvw_pager);
            // The pager is told whether storage access was granted, along with the record's image
            // list.
            pager.init(this, hasStoragePermission(), mRecord.images, (type, arg) -> {
                log("spv click");
                finish();
            });
            pager.setCurPos(mIndex);
        }
    }

    /**
     * Starts with no result callback and a zoom-in animation; index selects the first image shown.
     */
    public static void startActivityForResult(SActivityBase context, int diaryId, int index) {
        if (context != null) {
            Intent intent = new Intent(context, FullViewActivity.class);
            intent.putExtra(EXTRA_DIARY_ID, diaryId);
            intent.putExtra(EXTRA_INDEX, index);
            context.startActivityForResult(intent, null);
            context.overridePendingTransition(R.anim.anim_activity_zoom_enter, 0);
        }
    }

    private static void log(String log) {
        if (DEBUG) Log.d(TAG, log);
    }
}
