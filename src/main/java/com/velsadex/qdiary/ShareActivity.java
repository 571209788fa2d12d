/*
 * Shows one diary record as a card for sharing. onCreate reads the record id from the launching
 * intent into mRecordId. update() and updateBg() override hooks of SShareActivityBase; both look
 * the record up through DataController and stop when the id is not positive. update() fills the
 * date fields, the weather and mood icons, the text and address, and up to six image views, with
 * the image count deciding which slots and rows are visible. getInfoString() builds a caption from
 * the day count that DataController reports.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;

public class ShareActivity extends SShareActivityBase {
    private static final String TAG = "ShareActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_ID = "EXTRA_ID";
    /**
     * Stays 0 when the intent carries no extras and becomes -1 when the extras lack EXTRA_ID;
     * update() finishes the activity for either value.
     */
    private int mRecordId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parseIntentExtra();
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mRecordId = bundle.getInt(EXTRA_ID, -1);
        }
    }

    @Override
    public void update() {
        // A missing id (0 or -1, see parseIntentExtra) leaves nothing to show, so the screen
        // closes instead of looking up a record.
        if (mRecordId <= 0) {
            finish();
            return;
        }

        final DataController dc = DataController.getInstance(this);
        final Record r = dc.getRecord(mRecordId);

        // The record goes through LocalImagesTask before any view is filled, so this check runs
        // ahead of updateImages.
        LocalImagesTask.getInstance(this).check(r);

        updateInfo(r);
        updateContent(r);
        updateImages(r);
    }

    private void updateInfo(Record r) {
        TextView tv = findViewById(R.id.tv_share_date);
        tv.setText(r.getDate());

        tv = findViewById(R.id.tv_share_weekday);
        tv.setText(r.getWeekday());

        tv = findViewById(R.id.tv_share_year_month);
        tv.setText(r.getYearMonth());

        tv = findViewById(R.id.tv_share_time);
        tv.setText(r.getTime());

        ImageView iv = findViewById(R.id.iv_share_weather);
        // A weather or mood value of 0 or below means none was set, and the icon is removed from
        // layout with GONE instead of leaving a gap.
        if (r.weather > 0) {
            iv.setVisibility(View.VISIBLE);
            Weather.showImage(iv, r.weather);
        } else {
            iv.setVisibility(View.GONE);
        }

        iv = findViewById(R.id.iv_share_mood);
        if (r.mood > 0) {
            iv.setVisibility(View.VISIBLE);
            Mood.showImage(iv, r.mood);
        } else {
            iv.setVisibility(View.GONE);
        }
    }

    private void updateContent(Record r) {
        TextView tv = findViewById(R.id.tv_share_text);
        tv.setText(r.content);

        View vAddress = findViewById(R.id.lay_share_position);
        // An empty address hides the position row with INVISIBLE, which keeps its space, unlike
        // the GONE used for weather and mood.
        if (r.address.isEmpty()) {
            vAddress.setVisibility(View.INVISIBLE);
        } else {
            vAddress.setVisibility(View.VISIBLE);
            tv = findViewById(R.id.tv_share_position);
            tv.setText(r.address);
        }
    }

    private void updateImages(Record r) {
        final View vImages = findViewById(R.id.lay_share_images);
        // With no images the whole image area collapses and no slot lookups happen.
        final int imgCnt = r.images.size();
        if (imgCnt <= 0) {
            vImages.setVisibility(View.GONE);
            return;
        }
        vImages.setVisibility(View.VISIBLE);

        // The array length equals the image count, and slot img1 always takes entry 0; for counts
        // 1 to 6 the cases below fill the remaining entries in display order.
        ImageView[] silArray = new ImageView[imgCnt];
        silArray[0] = findViewById(R.id.sib_share_img1);

        // The count picks the slots: 2 uses img1 and img2 with row2 kept INVISIBLE; 3 uses img1,
        // img2 and img4; 4 uses img1, img2, img4 and img5; 5 uses img1 to img5; 6 uses img1 to
        // img6. INVISIBLE views keep their space in the layout and GONE views take none.
        switch (imgCnt) {
            case 2:
                silArray[1] = findViewById(R.id.sib_share_img2);
                findViewById(R.id.lay_share_img_row2).setVisibility(View.INVISIBLE);
                findViewById(R.id.lay_share_img_row3).setVisibility(View.GONE);
                findViewById(R.id.sib_share_img2).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_share_img3).setVisibility(View.GONE);
                break;
            case 3:
                silArray[1] = findViewById(R.id.sib_share_img2);
                silArray[2] = findViewById(R.id.sib_share_img4);
                findViewById(R.id.lay_share_img_row2).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_share_img_row3).setVisibility(View.GONE);
                findViewById(R.id.sib_share_img2).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_share_img3).setVisibility(View.GONE);
                findViewById(R.id.sib_share_img5).setVisibility(View.INVISIBLE);
                findViewById(R.id.sib_share_img6).setVisibility(View.GONE);
                break;
            case 4:
                silArray[1] = findViewById(R.id.sib_share_img2);
                silArray[2] = findViewById(R.id.sib_share_img4);
                silArray[3] = findViewById(R.id.sib_share_img5);
                findViewById(R.id.lay_share_img_row2).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_share_img_row3).setVisibility(View.GONE);
                findViewById(R.id.sib_share_img2).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_share_img3).setVisibility(View.GONE);
                findViewById(R.id.sib_share_img5).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_share_img6).setVisibility(View.GONE);
                break;
            case 5:
                silArray[1] = findViewById(R.id.sib_share_img2);
                silArray[2] = findViewById(R.id.sib_share_img3);
                silArray[3] = findViewById(R.id.sib_share_img4);
                silArray[4] = findViewById(R.id.sib_share_img5);
                findViewById(R.id.lay_share_img_row2).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_share_img_row3).setVisibility(View.INVISIBLE);
                findViewById(R.id.sib_share_img2).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_share_img3).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_share_img5).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_share_img6).setVisibility(View.INVISIBLE);
                break;
            case 6:
                silArray[1] = findViewById(R.id.sib_share_img2);
                silArray[2] = findViewById(R.id.sib_share_img3);
                silArray[3] = findViewById(R.id.sib_share_img4);
                silArray[4] = findViewById(R.id.sib_share_img5);
                silArray[5] = findViewById(R.id.sib_share_img6);
                findViewById(R.id.lay_share_img_row2).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_share_img_row3).setVisibility(View.INVISIBLE);
                findViewById(R.id.sib_share_img2).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_share_img3).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_share_img5).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_share_img6).setVisibility(View.VISIBLE);
                break;
            // Reached for one image and for any count above six; slots 2 and 3 and both extra rows
            // are removed.
            default:
                findViewById(R.id.lay_share_img_row2).setVisibility(View.GONE);
                findViewById(R.id.lay_share_img_row3).setVisibility(View.GONE);
                findViewById(R.id.sib_share_img2).setVisibility(View.GONE);
                findViewById(R.id.sib_share_img3).setVisibility(View.GONE);
                break;
        }

        // The record receives the slot array in the order built above and shows its images in
        // those views.
        r.showImages(silArray);
    }

    @Override
    public String getInfoString() {
        final DataController dc = DataController.getInstance(this);
        int withYouDays = dc.getWithYouDays();
        // With one day or fewer the plain logo text is used. Otherwise every "XX" in the template
        // becomes the day count, so 12 days turns "XX" into "12".
        if (withYouDays <= 1) {
            return getString(R.string.text_logo);
        } else {
            return getString(R.string.slib_with_you_info).replace("XX", withYouDays + "");
        }
    }

    @Override
    public void hideBeforeShare() {

    }

    @Override
    public void showAfterShare() {

    }

    @Override
    public void updateBg(ImageView bg) {
        // This is the same guard as update(): without a valid id the background is left unchanged.
        if (mRecordId <= 0) {
            return;
        }

        final DataController dc = DataController.getInstance(this);
        // The record's bg index selects a drawable through StyleBg. A value of 0 or an index out
        // of range clears the image and paints the view white.
        StyleBg.setImageViewBg(bg, dc.getRecord(mRecordId).bg);
    }

    /**
     * Launches this screen for one record; the id travels as the EXTRA_ID int that
     * parseIntentExtra reads back.
     */
    public static void startActivityForResult(SActivityBase caller, int recordId) {
        Intent i = new Intent(caller, ShareActivity.class);
        i.putExtra(EXTRA_ID, recordId);
        SActivityBase.startActivityForResult(caller, i);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
