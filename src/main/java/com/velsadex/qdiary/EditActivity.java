/*
 * Screen for writing a new diary entry or changing an existing one, holding the working copy in
 * mRecord. The record is loaded lazily by update() on resume, and each listener that touches
 * mRecord first calls update() while it is still null. Edits post mSaveBufRunnable, which writes a
 * temporary draft through Configs, and loading prefers any buffered draft for the same id. Saving
 * fetches a timestamp from Api, then adds or edits through DataController and clears the buffer.
 * Leaving without saving asks whether to keep the draft when something changed.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.ad.android.SLocation;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.dialog.STimePickerDlg;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

import java.util.ArrayList;

public class EditActivity extends SActivityBase {
    private static final String TAG = "EditActivity";
    private static final boolean DEBUG = false;

    /**
     * Id of the record to edit, read with -1 as the default; a negative value means a new record
     * is being created.
     */
    private static final String EXTRA_ID = "EXTRA_ID";
    /**
     * Day epoch that dates a new record; parseIntentExtra resets it to 0 when it equals today's,
     * and 0 means the current time is used.
     */
    private static final String EXTRA_DEPOCH = "EXTRA_DEPOCH";

    /**
     * Six thumbnail slots; their count sizes mIvImgBgArr and must match IMG_BG_RES_DRAWABLE, which
     * is indexed by the same slot number.
     */
    private static final int[] IV_IMG_BG_RES_ID = {
            R.id.sib_edit_img1,
            R.id.sib_edit_img2,
            R.id.sib_edit_img3,
            R.id.sib_edit_img4,
            R.id.sib_edit_img5,
            R.id.sib_edit_img6
    };

    /**
     * Placeholder backgrounds for slots that hold no image, one per entry of IV_IMG_BG_RES_ID.
     */
    private static final int[] IMG_BG_RES_DRAWABLE = {
            R.drawable.img_num_bg1,
            R.drawable.img_num_bg2,
            R.drawable.img_num_bg3,
            R.drawable.img_num_bg4,
            R.drawable.img_num_bg5,
            R.drawable.img_num_bg6
    };

    private int mEditRecordId;
    private int mEditRecordDepoch = 0;
    private DataController mDc;
    private SLocation mLoc;
    private final ImageView[] mIvImgBgArr = new ImageView[IV_IMG_BG_RES_ID.length];
    private STipTextView mTtvTip;

    private ViewGroup mLayBody;
    private WeatherBubble mWeatherBubble;
    private MoodBubble mMoodBubble;

    /**
     * Working copy changed by every listener; null until update() has run.
     */
    private Record mRecord;
    /**
     * Copy of the stored record, set only when editing an existing one; needSaveBuffer compares
     * against it to detect changes.
     */
    private Record mEditRecord;

    private Api mApi;
    private SWaitingWindow mWaitingWindow;

    private SPromptWindow mPromptWindow;

    /**
     * Delay in milliseconds used only for text edits; other edits buffer the draft with no delay.
     */
    private static final int SAVE_BUFFER_INTERVAL = 3 * 1000;
    /**
     * Created lazily by saveBuffer and set back to null by releaseSaveBufRunnable, so null means
     * nothing is pending.
     */
    private SHandler mHandler;
    /**
     * The same instance is posted each time, so a single removeCallbacks call cancels every
     * pending run.
     */
    private final Runnable mSaveBufRunnable = () -> {
        Configs.saveBufferRecordTemp(mRecord);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.lay_edit_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit);

        SScreen.setStatusBarLightTheme(this, true);

        // Must run before update(), which branches on mEditRecordId and mEditRecordDepoch.
        parseIntentExtra();
        mDc = DataController.getInstance(this);
        mLoc = new SLocation(this);
        mApi = new Api(this);

        mLayBody = findViewById(R.id.lay_edit_body);
        mLayBody.setOnClickListener(v -> closeAllBubbles());
        mWaitingWindow = new SWaitingWindow(mLayBody, SWaitingWindow.STYLE_DIM);

        setupPromptWindow();

        //images
        for (int i = 0; i < IV_IMG_BG_RES_ID.length; i++) {
            int id = IV_IMG_BG_RES_ID[i];
            mIvImgBgArr[i] = findViewById(id);
            mIvImgBgArr[i].setOnClickListener(v -> {
                openGallery();
            });
        }

        mTtvTip = findViewById(R.id.ttv_edit_tip);

        //top
        findViewById(R.id.sib_edit_back).setOnClickListener(v -> {
            cancel();
        });

        findViewById(R.id.sib_edit_save).setOnClickListener(v -> {
            toSave();
        });

        //frame
        findViewById(R.id.lay_edit_frame).setOnClickListener(v -> closeAllBubbles());

        //tools
        findViewById(R.id.lay_edit_tools).setOnClickListener(v -> closeAllBubbles());
        findViewById(R.id.sib_edit_img).setOnClickListener(v -> {
            closeAllBubbles();
            openGallery();
        });
        findViewById(R.id.tv_edit_position).setOnClickListener(v -> {
            closeAllBubbles();
            locateFresh();
        });
        findViewById(R.id.tv_edit_date).setOnClickListener(v -> editDate());
        findViewById(R.id.tv_edit_weekday).setOnClickListener(v -> editDate());
        findViewById(R.id.tv_edit_year_month).setOnClickListener(v -> editDate());
        findViewById(R.id.tv_edit_time).setOnClickListener(v -> editTime());

        findViewById(R.id.sib_edit_bg).setOnClickListener(v -> {
                    // Loading guard repeated in every listener: when mRecord is null, update()
                    // loads it and returns true only if the record was not found and the activity
                    // is finishing; otherwise mRecord is non-null past this check.
                    if ((mRecord == null) && update()) {
                        return;
                    }
                    closeAllBubbles();
                    // The dialog starts at the current background index; the chosen index is
                    // written back and the background repainted.
                    StyleBgDialog.showDialog(this, mRecord.bg, idx -> {
                                if ((mRecord == null) && update()) {
                                    return;
                                }
                                mRecord.bg = idx;
                                updateBg();
                            }
                    );
                }
        );

        STextEditor steContent = findViewById(R.id.ste_edit_input);
        steContent.setOnClickListener(v -> closeAllBubbles());
        steContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((mRecord == null) && update()) {
                    return;
                }

                // Only text edits use the SAVE_BUFFER_INTERVAL delay, and each change posts
                // another delayed run of the same runnable.
                mRecord.content = s.toString();
                updateSaveBtn();
                closeAllBubbles();

                saveBuffer(SAVE_BUFFER_INTERVAL);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deferred by 10 ms so the editor's line count and height reflect the new text.
                new SHandler().postDelayed(EditActivity.this::updateMaxLines, 10);
            }
        });
        steContent.open(this);

        SImageSwitcher sisLike = findViewById(R.id.sis_edit_like);
        sisLike.setOnSideChangedListener(sideA -> {
            if ((mRecord == null) && update()) {
                return;
            }

            // Side A means not liked (0) and side B liked (1); updateInfo picks the side from
            // liked() the same way.
            if (sideA) {
                mRecord.like = 0;
            } else {
                mRecord.like = 1;
            }
            closeAllBubbles();
        });

        SImageSwitcher sisPosition = findViewById(R.id.sis_edit_pos);
        sisPosition.setOnSideChangedListener(sideA -> {
            if ((mRecord == null) && update()) {
                return;
            }

            View lay = findViewById(R.id.lay_edit_position);
            // Side A turns location off by stopping any fix in progress and clearing the stored
            // address; side B shows the row and requests a new fix.
            if (sideA) {
                mLoc.stop();
                mRecord.address = "";
                lay.setVisibility(View.INVISIBLE);
            } else {
                lay.setVisibility(View.VISIBLE);
                locateFresh();
            }
            closeAllBubbles();
        });

        setupWeatherBubble();
        setupMoodBubble();

        TextView tv = findViewById(R.id.tv_edit_date);
        tv.setTypeface(Configs.getDateNumFontType(this));

        // Default result if the activity finishes without saving; save() replaces it with 5.
        setResult(2);

        addResizableFontItem(R.id.ste_edit_input,
                12,
                16,
                20);

        // The tool bar moves with the keyboard, so on show or hide the bubbles are closed and the
        // editor's line limit is recomputed after a short delay.
        SScreen.putAboveKeyboard(this, findViewById(R.id.lay_edit_tools), shown -> {
            closeAllBubbles();

            new SHandler().postDelayed(this::updateMaxLines, 10);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        setupSystemBars(this, R.id.lay_edit_status_bar, R.id.lay_edit_navigation_bar);

        // Does nothing once mRecord is loaded, so coming back to the screen keeps unsaved edits.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);

        mTtvTip.release();

        closeAllBubbles();
    }

    @Override
    protected void onDestroy() {
        // Cancels pending draft writes so the runnable does not run after the activity is gone.
        releaseSaveBufRunnable();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the keep-changes prompt if it is open, and only otherwise goes
        // through cancel().
        if (mPromptWindow != null && mPromptWindow.isShowing()) {
            mPromptWindow.close();
        } else {
            cancel();
        }
    }

    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mEditRecordId = extras.getInt(EXTRA_ID, -1);
            mEditRecordDepoch = extras.getInt(EXTRA_DEPOCH, 0);
            int depoch = SDateTime.getDepoch(0);
            // Passing today's day epoch is treated like passing none, so the new record gets the
            // exact current time rather than that day's start plus the clock value.
            if (mEditRecordDepoch == depoch) {
                mEditRecordDepoch = 0;
            }
        }
    }

    /**
     * Fits the editor's maxLines to the gap between the frame top and the tool bar. Available
     * height is that gap minus a 9 dp margin, minus 30 dp more when images are shown. Line height
     * is the editor height divided by its displayed line count, and the margin is taken off once
     * more before dividing and rounding. E.g. gap 900 px, margin 27 px, no images: h = 873; an
     * editor of 300 px over 5 lines gives 60 px; (873 - 27) / 60 = 14.1, so maxLines becomes 14.
     */
    private void updateMaxLines() {
        TextView et = findViewById(R.id.ste_edit_input);
        View layFrame = findViewById(R.id.lay_edit_frame);
        View toolsBar = findViewById(R.id.lay_edit_tools);

        // A height of 0 means the editor has not been laid out yet, so there is nothing to
        // measure.
        if (et.getHeight() <= 0) {
            log("updateMaxLines ========================== xxxxxx");
            return;
        }
        log("updateMaxLines toolBar.getY() " + toolsBar.getY());
        float h0 = toolsBar.getY() - layFrame.getY();
        log("updateMaxLines h0 " + h0);
        float margin = SScreen.dpToPx(9);
        float h = h0 - margin;
        if ((mRecord != null) && (mRecord.getImageCount() > 0)) h -= SScreen.dpToPx(30);
        log("updateMaxLines h " + h);

        log("updateMaxLines et.getMaxLines() " + et.getMaxLines());
        log("updateMaxLines et.getHeight() " + et.getHeight());
        log("updateMaxLines et.getLineHeight() " + et.getLineHeight());

        int lineCount = et.getLineCount();
        // The count is clamped to the min and max lines so the ratio matches the lines the editor
        // actually occupies.
        if (lineCount < et.getMinLines()) lineCount = et.getMinLines();
        if (lineCount > et.getMaxLines()) lineCount = et.getMaxLines();
        log("updateMaxLines et.getLineCount() " + lineCount);

        if (lineCount > 0) {
            // Both operands are ints, so the division truncates before the result widens to float.
            float lineHeight = et.getHeight() / lineCount;
            float maxLinesF = (h - margin) / lineHeight;
            int maxLines = (int)(maxLinesF + 0.5f);
            log("updateMaxLines maxLines " + maxLines);
            // Set only when it changes, since setMaxLines triggers a new layout.
            if (maxLines != et.getMaxLines()) {
                et.setMaxLines(maxLines);
            }
        }
    }

    /**
     * Loads mRecord once and fills the whole screen from it. Negative ids start a fresh record
     * with id -1; otherwise the stored record is fetched and copied into mEditRecord for change
     * detection. Returns true only when that fetch finds nothing, after finishing the activity.
     */
    private boolean update() {
        if (mRecord != null) return false;

        if (mEditRecordId < 0) {
            mRecord = new Record();
            mRecord.id = -1;
        } else {
            mRecord = mDc.getRecord(mEditRecordId);
            mEditRecord = new Record(mRecord);
        }
        // Only the getRecord branch can leave this null.
        if (mRecord == null) {
            setResult(2);
            finish();
            return true;
        }

        // A buffered draft for the same id replaces the loaded record, restoring earlier buffered
        // edits.
        Record bufferRecord = Configs.checkoutBufferRecord(mRecord.id);
        if (bufferRecord != null) {
            mRecord = new Record(bufferRecord);
        }

        // Runs after the draft restore, so a new record always takes its creation time from now,
        // even over a draft's.
        if (mEditRecordId < 0) {
            if (mEditRecordDepoch > 0) {
                int time = SDateTime.getEpochTime();
                int clock = SDateTime.getClock(time);
                // Start of the requested day plus the current clock value times 60, which keeps
                // the present time of day on the chosen date.
                mRecord.createdAt = SDateTime.getDayBeginEpoch(mEditRecordDepoch) + clock * 60;
            } else {
                mRecord.createdAt = SDateTime.getEpochTime();
            }
        }

        updateInfo();
        updateContent();
        updateImages();
        updateLoc();
        updateBg();
        updateSaveBtn();
        return false;
    }

    private void updateInfo() {
        TextView tvDate = findViewById(R.id.tv_edit_date);
        tvDate.setText(mRecord.getDate());

        TextView tvWeekday = findViewById(R.id.tv_edit_weekday);
        tvWeekday.setText(mRecord.getWeekday());

        TextView tvYearMonth = findViewById(R.id.tv_edit_year_month);
        tvYearMonth.setText(mRecord.getYearMonth());

        TextView tvTime = findViewById(R.id.tv_edit_time);
        tvTime.setText(mRecord.getTime());

        ImageView iv = findViewById(R.id.sib_edit_weather);
        Weather.showImage(iv, mRecord.weather);

        iv = findViewById(R.id.sib_edit_mood);
        Mood.showImage(iv, mRecord.mood);

        SImageSwitcher sis = findViewById(R.id.sis_edit_like);
        if (mRecord.liked()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }
    }

    private void updateContent() {
        STextEditor ste = findViewById(R.id.ste_edit_input);
        ste.setText(mRecord.content);
        // Places the cursor after the loaded text.
        ste.setSelection(mRecord.content.length());
    }

    private void updateImages() {
        View lay = findViewById(R.id.lay_edit_images);
        View line = findViewById(R.id.lay_edit_images_line);
        ImageView iv = findViewById(R.id.sib_edit_img);

        if (mRecord.images.size() > 0) {
            lay.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.img_pic_h);

            // Filled slots lose their numbered background so the picture shows, empty slots show
            // their placeholder, and showImages then draws the record's images into the slots.
            for (int i = 0; i < mIvImgBgArr.length; i++) {
                ImageView ivi = mIvImgBgArr[i];
                ivi.setImageResource(0);
                if (i < mRecord.images.size()) ivi.setBackgroundResource(0);
                else ivi.setBackgroundResource(IMG_BG_RES_DRAWABLE[i]);
            }

            mRecord.showImages(mIvImgBgArr);
        } else {
            lay.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            iv.setImageResource(R.drawable.img_pic_d);
        }
    }

    private void updateBg() {
        View layMain = findViewById(R.id.lay_edit_activity);
        StyleBg.setBg(layMain, mRecord.bg);

        ImageView iv = findViewById(R.id.sib_edit_bg);
        // Index 0 counts as no custom background and shows the plain icon.
        if (mRecord.bg > 0) {
            iv.setImageResource(R.drawable.img_style_h);
        } else {
            iv.setImageResource(R.drawable.img_style_d);
        }
    }

    private void updateLoc() {
        SImageSwitcher sisPosition = findViewById(R.id.sis_edit_pos);
        View lay = findViewById(R.id.lay_edit_position);

        // With no stored address, updateRealLoc still shows the current location text and may fill
        // the address from a finished fix, but the switch is set off and the row hidden.
        if (mRecord.address.isEmpty()) {
            updateRealLoc();
            sisPosition.setToSideA();
            lay.setVisibility(View.INVISIBLE);
        } else {
            TextView tv = findViewById(R.id.tv_edit_position);
            tv.setText(mRecord.address);
            sisPosition.setToSideB();
            lay.setVisibility(View.VISIBLE);
        }
    }

    private void updateRealLoc() {
        TextView tv = findViewById(R.id.tv_edit_position);
        if (tv != null) {
            String formatL = "{T} {F}";
            String loc = mLoc.getLocInfo(formatL);
            tv.setText(loc);
            if (mRecord != null) {
                // The address is kept only for a completed fix; any other state clears it,
                // although the text view still shows getLocInfo's text.
                if (mLoc.getState() == SLocation.STATE_LOCATED) {
                    mRecord.address = loc;
                } else {
                    mRecord.address = "";
                }
            }
        }
    }

    private void locateFresh() {
        // Skips starting when a fix is already in progress; the callback repaints the address and
        // writes a draft at once.
        if (mLoc.getState() != SLocation.STATE_LOCATING) {
            mLoc.start((state, ex) -> {
                log("state " + state);
                updateRealLoc();
                saveBuffer(0);
            }, 0);
        }
    }

    private void updateSaveBtn() {
        View btn = findViewById(R.id.sib_edit_save);
        if (mRecord.isEmpty()) {
            btn.setVisibility(View.INVISIBLE);
        } else {
            btn.setVisibility(View.VISIBLE);
        }
    }

    private void openGallery() {
        // Passes the cap Record.IMG_MAX and the current images as JSON, or an empty string before
        // the record is loaded.
        SGalleryActivity.startActivityForResult(this, Record.IMG_MAX, 0,
                (mRecord != null ? mRecord.getImagesJson() : ""),(result, intent) -> {
                    if (result == SGalleryActivity.RESULT_PICKED) {
                        if (intent != null) {
                            if ((mRecord == null) && update()) {
                                return;
                            }
                            // The picked paths replace the record's image list, then the
                            // thumbnails, save button and draft are refreshed.
                            ArrayList<String> imagePathList = intent.getStringArrayListExtra("EXTRA_RESULT_PATH_LIST");
                            mRecord.setImages(imagePathList);
                            updateImages();
                            updateSaveBtn();
                            saveBuffer(0);
                        }
                    }
                });
    }

    private void editDate() {
        String today = Record.getTodayString();
        // The picker starts at the record's full date, or at today's string before the record is
        // loaded.
        String time = mRecord == null ? today : mRecord.getFullDate();
        log("today " + today);
        SDatePicker.showDialog(this, time, null, today, (year, month, day) -> {
            if ((mRecord == null) && update()) {
                return;
            }

            mRecord.setTime(year, month, day);
            updateInfo();
            saveBuffer(0);
        });
    }

    private void editTime() {
        // The picker opens at 00:00 when no record is loaded yet.
        int hour = 0;
        int minute = 0;
        if (mRecord != null) {
            hour = mRecord.getHourVal();
            minute = mRecord.getMinuteVal();
        }
        STimePickerDlg.showDialog(this, hour, minute, (newHour, newMinute) -> {
            if ((mRecord == null) && update()) {
                return;
            }

            mRecord.setTime(newHour, newMinute);
            updateInfo();
            saveBuffer(0);
        });
    }

    /**
     * A positive delay posts the draft write for later; zero or a negative value queues it to run
     * next on the handler's thread.
     */
    private void saveBuffer(int delayMillis) {
        if (mHandler == null) {
            mHandler = new SHandler();
        }
        if (delayMillis > 0) {
            mHandler.postDelayed(mSaveBufRunnable, delayMillis);
        } else {
            mHandler.post(mSaveBufRunnable);
        }
    }

    /**
     * Removes pending draft writes and drops the handler; a later saveBuffer call creates a new
     * one.
     */
    private void releaseSaveBufRunnable() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mSaveBufRunnable);
            mHandler = null;
        }
    }

    private void toSave() {
        LocalImagesTask.getInstance(this).check(mRecord);

        String wait = getString(R.string.slib_saving);
        mWaitingWindow.open(this, wait);
        // The waiting window stays open until Api returns a timestamp, which save() stores with
        // the record.
        mApi.getTimestamp(res -> {
            save(res);
            mWaitingWindow.close();
        });
    }

    private void save(int res) {
        log("timestamp: " + res);
        // Pending draft writes are cancelled before the buffer is cleared; otherwise a queued run
        // could write the draft back after the clear.
        releaseSaveBufRunnable();
        // Ids of -1 or below are new records and are added; others are edited in place.
        if (mEditRecordId <= -1) {
            mDc.addRecord(res, mRecord);
        } else {
            mDc.editRecord(res, mRecord);
        }
        Configs.clearBufferRecord(mEditRecordId);
        setResult(5);
        finish();
    }

    /**
     * Decides whether leaving should ask to keep the draft. A new record asks when it has any
     * content. An existing one asks when a buffered draft already belongs to its id, or when the
     * working copy differs from mEditRecord.
     */
    private boolean needSaveBuffer() {
        if (mRecord == null) {
            return false;
        } else if (mEditRecordId <= -1) {
            return !mRecord.isEmpty();
        } else {
            if (Configs.getBufferRecordId() == mRecord.id) {
                return true;
            }
            return !mRecord.sameWith(mEditRecord);
        }
    }

    private void setupPromptWindow() {
        if (mPromptWindow == null) {
            mPromptWindow = new SPromptWindow(this);
        }
        mPromptWindow.setupButtons(
                getString(R.string.keep), SPromptWindow.BUTTON_PRIMARY,
                getString(R.string.do_not_keep), SPromptWindow.BUTTON_SECONDARY
        );
        // Result 1 (keep) stores the working copy as the draft and 2 (don't keep) clears the
        // temporary draft. Both first cancel pending writes so they cannot overwrite that choice,
        // then finish. Any other result returns and leaves the screen open.
        mPromptWindow.setOnWindowClosed(result -> {
            if (result == 1) {
                releaseSaveBufRunnable();
                Configs.saveBufferRecord(mRecord);
            } else if (result == 2) {
                releaseSaveBufRunnable();
                Configs.clearBufferRecordTemp(mEditRecordId);
            } else {
                return;
            }
            setResult(2);
            finish();
        });
    }

    private void cancel() {
        // A record with no changes leaves at once, clearing this screen's temporary draft.
        if (needSaveBuffer()) {
            String text = getString(R.string.keep_modification_question);
            mPromptWindow.open(
                    0,
                    text,
                    null
            );
        } else {
            releaseSaveBufRunnable();
            Configs.clearBufferRecordSelfTemp(mEditRecordId);
            setResult(2);
            finish();
        }
    }

    private void setupWeatherBubble() {
        mWeatherBubble = findViewById(R.id.lay_edit_weather_bub);
        SImageButton iv = findViewById(R.id.sib_edit_weather);
        iv.setOnClickListener(v -> {
            // Tapping toggles the bubble: its open state is read before closeAllBubbles hides it,
            // so a second tap only closes it.
            boolean bShow = mWeatherBubble.isShowing();
            closeAllBubbles();
            if (!bShow) {
                View lay = findViewById(R.id.lay_edit_info);
                // Anchors the bubble at the icon's horizontal centre and bottom edge, offset by
                // the info row's position within the body.
                float x = lay.getX() + iv.getX() + iv.getWidth() / 2.0f;
                float y = lay.getY() + iv.getY() + iv.getHeight();
                mWeatherBubble.show(mLayBody, x, y);
            }
        });
        // A long press resets the weather to NONE; returning true consumes the event, so the click
        // handler does not also open the bubble.
        iv.setOnLongClickListener(v -> {
            if ((mRecord == null) && update()) {
                return false;
            }

            closeAllBubbles();

            iv.setImageResource(R.drawable.img_weather_none);
            mRecord.weather = Weather.NONE;

            return true;
        });

        // A pick from the bubble updates both the icon and the record's weather.
        mWeatherBubble.setEventHandler((weather, resId) -> {
            if ((mRecord == null) && update()) {
                return;
            }
            iv.setImageResource(resId);
            mRecord.weather = weather;
        });
    }

    /**
     * Same toggle, long-press reset and pick handling as the weather bubble, applied to mood.
     */
    private void setupMoodBubble() {
        mMoodBubble = findViewById(R.id.lay_edit_mood_bub);
        SImageButton iv = findViewById(R.id.sib_edit_mood);
        iv.setOnClickListener(v -> {
            boolean bShow = mMoodBubble.isShowing();
            closeAllBubbles();
            if (!bShow) {
                View lay = findViewById(R.id.lay_edit_info);
                float x = lay.getX() + iv.getX() + iv.getWidth() / 2.0f;
                float y = lay.getY() + iv.getY() + iv.getHeight();
                mMoodBubble.show(mLayBody, x, y);
            }
        });
        iv.setOnLongClickListener(v -> {
            if ((mRecord == null) && update()) {
                return false;
            }

            closeAllBubbles();

            iv.setImageResource(R.drawable.img_mood_none);
            mRecord.mood = Mood.NONE;

            return true;
        });

        mMoodBubble.setEventHandler((mood, resId) -> {
            if ((mRecord == null) && update()) {
                return;
            }

            iv.setImageResource(resId);
            mRecord.mood = mood;
        });
    }

    /**
     * Both bubbles are bound in onCreate before any listener or onPause can call this.
     */
    private void closeAllBubbles() {
        mWeatherBubble.hide();
        mMoodBubble.hide();
    }

    /**
     * Opens the editor. Pass a negative editRecordId to create a record, and addRecordDepoch to
     * date that new record, 0 for now. It slides in from the right while the caller stays put.
     */
    public static void startActivityForResult(SActivityBase context, int editRecordId, int addRecordDepoch, SResultCallback callback) {
        if (context != null) {
            Intent intent = new Intent(context, EditActivity.class);
            intent.putExtra(EXTRA_ID, editRecordId);
            intent.putExtra(EXTRA_DEPOCH, addRecordDepoch);
            context.startActivityForResult(intent, callback);
            context.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Writes to logcat only when DEBUG is true.
     */
    private static void log(String log) {
        if (DEBUG) Log.d(TAG, log);
    }
}
