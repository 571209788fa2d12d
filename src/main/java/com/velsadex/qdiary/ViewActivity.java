/*
 * Shows one diary record, looked up by the integer id passed in the launch intent, and lets the
 * user edit, share, delete it or open its images full screen. onResume calls update(), which
 * reloads the record if it was cleared and refills the date, weather, mood, text, address, image
 * grid and background. A side tool panel slides in over the bottom bar. Inside the panel, a
 * confirm step swaps edit and delete for ok and cancel. Deleting first fetches a timestamp from
 * Api, then removes the record, sets result 6 and closes once the tip effect ends.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SOnEffectPlaying;
import com.velsadex.slib.widget.SSidePanelInterface;
import com.velsadex.slib.widget.STipTextView;

public class ViewActivity extends SActivityBase {
    private final static String TAG = "ViewActivity";
    private final static boolean DEBUG = false;

    private final static String EXTRA_ID = "EXTRA_ID";

    /**
     * Id read from EXTRA_ID. It stays 0 when the intent carries no extras at all.
     */
    private int mViewRecordId;
    /**
     * Null when the id has no record, or after the editor returned 5. Every update step and most
     * buttons check it before use.
     */
    private Record mRecord;

    private SSidePanelInterface.Helper mSideHelper;
    private DataController mDc;
    private Api mApi;
    private STipTextView mTtvTip;
    private boolean mIsRtl;
    /**
     * Read by the effect-finished callback in setupToolBox to decide which layout to hide once the
     * slide ends.
     */
    private boolean mToolBoxShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate. needCheckStoragePermission is recomputed
        // below, once the record is known.
        passwordProtectLayResId = R.id.lay_view_password_protect;
        needCheckStoragePermission = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        SScreen.setStatusBarLightTheme(this, true);
        mIsRtl = SScreen.isRTL();

        parseIntentExtra();

        mDc = DataController.getInstance(this);
        // May return null for an unknown id. update() retries the lookup on each resume while the
        // field stays null.
        mRecord = mDc.getRecord(mViewRecordId);
        LocalImagesTask.getInstance(this).check(mRecord);
        // Only a record with at least one image keeps the storage permission check. A missing
        // record turns it off.
        needCheckStoragePermission = mRecord != null && mRecord.images.size() > 0;
        mApi = new Api(this);

        // Must be found before toolBoxHide below, because that calls confirmBoxHide, which works
        // on the tip view.
        mTtvTip = findViewById(R.id.ttv_view_tip);

        //MAIN BAR
        findViewById(R.id.sib_view_back).setOnClickListener(v -> {
            // Back sets result 3. The default set at the end of onCreate is 2, and a delete sets
            // 6.
            setResult(3);
            finish();
        });

        findViewById(R.id.sib_view_share).setOnClickListener(v -> {
            if (mRecord != null) {
                ShareActivity.startActivityForResult(this, mRecord.id);
            }
        });

        findViewById(R.id.sib_view_more).setOnClickListener(v -> {
            toolBoxShow();
        });

        //TOP TOOL BOX
        findViewById(R.id.sib_view_more_back).setOnClickListener(v -> {
            toolBoxHide();
        });

        findViewById(R.id.sib_view_draft).setOnClickListener(v -> {
            toEdit();
        });

        findViewById(R.id.sib_view_edit).setOnClickListener(v -> {
            toEdit();
        });

        findViewById(R.id.sib_view_del).setOnClickListener(v -> {
            confirmBoxShow();
        });

        findViewById(R.id.sib_view_ok).setOnClickListener(v -> {
            // ok is only visible after confirmBoxShow. The null check guards delete, which uses
            // mRecord directly.
            if (mRecord != null) {
                toDelete();
            }
        });

        findViewById(R.id.sib_view_cancel).setOnClickListener(v -> {
            confirmBoxHide();
        });

        setupToolBox();
        // Starts with the panel hidden, the bottom bar shown and the confirm buttons reset.
        toolBoxHide();
        setResult(2);
        addResizableFontItem(R.id.tv_view_text, 12, 16, 20);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupSystemBars(this, R.id.lay_view_status_bar, R.id.lay_view_navigation_bar);
        // Runs on every resume, so coming back from the editor refreshes what is shown.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        // The tip view is released on each pause. confirmBoxShow and delete set its text and show
        // it again later.
        mTtvTip.release();
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing or negative id finishes with result 3. onCreate still runs to the end
            // after finish() returns, so the later steps must cope with a null record.
            mViewRecordId = bundle.getInt(EXTRA_ID, -1);
            if (mViewRecordId < 0) {
                setResult(3);
                finish();
            }
        }
    }

    private void update() {
        // The record is null after an editor result of 5 or a failed first lookup. In that case it
        // is fetched again and its local images are checked.
        if (mRecord == null) {
            mRecord = mDc.getRecord(mViewRecordId);
            LocalImagesTask.getInstance(this).check(mRecord);
        }
        // Each step returns early while the record is still null, leaving the previous content on
        // screen.
        updateInfo();
        updateContent();
        updateImages();
        updateBg();
    }

    private void updateInfo() {
        if (mRecord == null) {
            return;
        }
        TextView tv = findViewById(R.id.tv_view_date);
        tv.setText(mRecord.getDate());

        tv = findViewById(R.id.tv_view_weekday);
        tv.setText(mRecord.getWeekday());

        tv = findViewById(R.id.tv_view_year_month);
        tv.setText(mRecord.getYearMonth());

        tv = findViewById(R.id.tv_view_time);
        tv.setText(mRecord.getTime());

        ImageView iv = findViewById(R.id.iv_view_weather);
        // Zero means no weather was chosen. The icon is then removed from the layout instead of
        // showing the none image.
        if (mRecord.weather > 0) {
            iv.setVisibility(View.VISIBLE);
            Weather.showImage(iv, mRecord.weather);
        } else {
            iv.setVisibility(View.GONE);
        }

        iv = findViewById(R.id.iv_view_mood);
        if (mRecord.mood > 0) {
            iv.setVisibility(View.VISIBLE);
            Mood.showImage(iv, mRecord.mood);
        } else {
            iv.setVisibility(View.GONE);
        }

        iv = findViewById(R.id.iv_view_like);
        if (mRecord.liked()) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
        }

        iv = findViewById(R.id.sib_view_draft);
        // The draft button shows only while a buffered record exists for this id. Tapping it opens
        // the editor, just like edit does.
        if (Configs.hasBufferRecord(mRecord.id)) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
        }
    }

    private void updateContent() {
        if (mRecord == null) {
            return;
        }
        TextView tv = findViewById(R.id.tv_view_text);
        tv.setText(mRecord.content);

        View view = findViewById(R.id.lay_view_position);
        // INVISIBLE rather than GONE keeps the position row's space, so the layout does not shift
        // when there is no address.
        if (mRecord.address.isEmpty()) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
            tv = findViewById(R.id.tv_view_position);
            tv.setText(mRecord.address);
        }
    }

    private void updateImages() {
        if (mRecord == null) {
            return;
        }
        View viewGroup = findViewById(R.id.lay_view_images);

        final int imgNum = mRecord.images.size();
        // A record with no images hides the whole grid.
        if (imgNum <= 0) {
            viewGroup.setVisibility(View.GONE);
        } else {
            viewGroup.setVisibility(View.VISIBLE);
            // Slots are filled in display order, and which slot ids are used depends on the count.
            // For example, 3 images use img1, img2 and img4, while 5 use img1 to img5 in order.
            ImageView[] imgs = new ImageView[imgNum];

            // The first slot is used for every count, including a single image, which falls to the
            // default case and hides the other rows and slots.
            imgs[0] = findViewById(R.id.sib_view_img1);

            switch (imgNum) {
                case 2:
                    imgs[1] = findViewById(R.id.sib_view_img2);
                    // With two images, lay_view_img_row2 is INVISIBLE so it keeps its space, while
                    // img3 is removed.
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.INVISIBLE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.GONE);
                    break;
                case 3:
                    imgs[1] = findViewById(R.id.sib_view_img2);
                    imgs[2] = findViewById(R.id.sib_view_img4);
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.VISIBLE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.GONE);
                    // img5 is INVISIBLE, so it keeps its space next to the filled slots, while
                    // img6 is removed.
                    findViewById(R.id.sib_view_img5).setVisibility(View.INVISIBLE);
                    findViewById(R.id.sib_view_img6).setVisibility(View.GONE);
                    break;
                case 4:
                    imgs[1] = findViewById(R.id.sib_view_img2);
                    imgs[2] = findViewById(R.id.sib_view_img4);
                    imgs[3] = findViewById(R.id.sib_view_img5);
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.VISIBLE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img5).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img6).setVisibility(View.GONE);
                    break;
                case 5:
                    imgs[1] = findViewById(R.id.sib_view_img2);
                    imgs[2] = findViewById(R.id.sib_view_img3);
                    imgs[3] = findViewById(R.id.sib_view_img4);
                    imgs[4] = findViewById(R.id.sib_view_img5);
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.VISIBLE);
                    // From five images on, lay_view_img_row3 is INVISIBLE instead of GONE, so it
                    // keeps its space.
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.INVISIBLE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img5).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img6).setVisibility(View.INVISIBLE);
                    break;
                case 6:
                    imgs[1] = findViewById(R.id.sib_view_img2);
                    imgs[2] = findViewById(R.id.sib_view_img3);
                    imgs[3] = findViewById(R.id.sib_view_img4);
                    imgs[4] = findViewById(R.id.sib_view_img5);
                    imgs[5] = findViewById(R.id.sib_view_img6);
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.VISIBLE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.INVISIBLE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img5).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img6).setVisibility(View.VISIBLE);
                    break;
                default:
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.GONE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.GONE);
                    break;
            }

            // Passes the filled slot array to the record so it can put its images into them.
            mRecord.showImages(imgs);
            for (int i=0; i < imgNum; i++) {
                // A final copy of i is needed for the lambda, so each slot opens the full-screen
                // view at its own index. For example, tapping the third slot passes 2.
                final int index = i;
                imgs[i].setOnClickListener(v -> {
                    openFullScreenView(index);
                });
            }
        }
    }

    private void updateBg() {
        if (mRecord == null) {
            return;
        }
        View bg = findViewById(R.id.lay_view_activity);
        // The record's bg value selects the background style applied to the root layout.
        StyleBg.setBg(bg, mRecord.bg);
    }

    private void openFullScreenView(int firstIndex) {
        // mRecord is non-null here, because image listeners are only attached after updateImages
        // has checked it.
        FullViewActivity.startActivityForResult(this, mRecord.id, firstIndex);
    }

    private void setupToolBox() {
        View view = findViewById(R.id.lay_view_tools);
        mSideHelper = new SSidePanelInterface.Helper(view);
        // Runs when the panel animation ends. After showing, the bottom bar is hidden. After
        // hiding, the tool layout itself is hidden. Only one of the two stays visible at rest.
        mSideHelper.setOnPanelEffectPlaying(new SOnEffectPlaying() {
            @Override
            public void finished() {
                if (mToolBoxShown) {
                    findViewById(R.id.lay_view_bottom).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.lay_view_tools).setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void toolBoxHide() {
        confirmBoxHide();
        // The bottom bar is restored before the slide starts, so it is already visible as the
        // panel leaves.
        findViewById(R.id.lay_view_bottom).setVisibility(View.VISIBLE);
        mToolBoxShown = false;
        // In right-to-left layouts the panel hides toward the start edge, otherwise toward the end
        // edge.
        if (mIsRtl) {
            mSideHelper.hide(SSidePanelInterface.HideDirection.START);
        } else {
            mSideHelper.hide(SSidePanelInterface.HideDirection.END);
        }
    }

    private void toolBoxShow() {
        // Made visible first, because the effect callback set it INVISIBLE after the last hide.
        findViewById(R.id.lay_view_tools).setVisibility(View.VISIBLE);
        mToolBoxShown = true;
        mSideHelper.show();
    }

    private void toEdit() {
        if (mRecord != null) {
            EditActivity.startActivityForResult(this, mRecord.id, 0, (resultCode, data) -> {
                // Result 5 from the editor clears the record and closes the panel. The next
                // update(), such as the one in onResume, then reloads the edited data.
                if (resultCode == 5) {
                    toolBoxHide();
                    mRecord = null;
                }
            });
        }
    }

    private void confirmBoxHide() {
        findViewById(R.id.sib_view_edit).setVisibility(View.VISIBLE);
        findViewById(R.id.sib_view_del).setVisibility(View.VISIBLE);
        findViewById(R.id.sib_view_ok).setVisibility(View.GONE);
        findViewById(R.id.sib_view_cancel).setVisibility(View.GONE);

        // Clears and hides the tip, so the next confirm or delete starts from an empty tip.
        mTtvTip.setVisibility(View.GONE);
        mTtvTip.setText("");
        mTtvTip.hide();
    }

    private void confirmBoxShow() {
        findViewById(R.id.sib_view_edit).setVisibility(View.GONE);
        findViewById(R.id.sib_view_del).setVisibility(View.GONE);
        findViewById(R.id.sib_view_ok).setVisibility(View.VISIBLE);
        findViewById(R.id.sib_view_cancel).setVisibility(View.VISIBLE);

        mTtvTip.setVisibility(View.VISIBLE);
        String info = getString(R.string.del_confirm_question);
        mTtvTip.setText(info);
        mTtvTip.show(0, 3600000);
    }

    private void toDelete() {
        // Deletion waits for a timestamp from Api. delete runs as the callback with that value.
        mApi.getTimestamp(this::delete);
    }

    private void delete(int timestamp) {
        // Uses mRecord directly. The ok listener already checked it for null before calling
        // toDelete.
        mDc.delRecord(timestamp, mRecord);
        setResult(6);

        // Hides the remaining buttons, so nothing else can be tapped while the deleted tip plays.
        findViewById(R.id.sib_view_share).setVisibility(View.GONE);
        findViewById(R.id.sib_view_more_back).setVisibility(View.GONE);
        findViewById(R.id.sib_view_ok).setVisibility(View.GONE);
        findViewById(R.id.sib_view_cancel).setVisibility(View.GONE);

        String info = getString(R.string.deleted);
        mTtvTip.setText(info);
        // The activity closes only when the tip effect finishes, after result 6 has been set.
        mTtvTip.setOnEffectFinished(new SOnEffectPlaying() {
            @Override
            public void finished() {
                finish();
            }
        });
        mTtvTip.show(0, 600);
    }

    public static void startActivityForResult(SActivityBase parent, int recordID) {
        // A null parent is ignored, and nothing starts.
        if (parent != null) {
            Intent intent = new Intent(parent, ViewActivity.class);
            intent.putExtra(EXTRA_ID, recordID);
            // No result callback is passed for this launch.
            parent.startActivityForResult(intent, null);
            parent.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String msg) {
    }
}
