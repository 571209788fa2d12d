/*
 * Runs the settings and account page: login, backup, sync, font size, default background style,
 * notifications, password protection, picture copying, and links to share, rate, FAQ, terms and
 * other works. init() wires each row's handler once, and update() refreshes every displayed value
 * from Configs and account state whenever the page is shown. Setting changes are written to
 * Configs at once and then go through uploadParams(), which folds a burst of changes into one
 * Params.upload call a second after the last change. Back presses and the pause and release
 * lifecycle are passed on to the embedded switchers and the backup task, which may hold dialogs of
 * their own.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.ad.opensdk.SQqSdk;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SLogin;
import com.velsadex.slib.platform.SBackupRestoreTask;
import com.velsadex.slib.platform.SFaq;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SCopyPicsSwitcher;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SPwdProtSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;
import com.velsadex.slib.widget.SWaitingWindow;

import java.util.ArrayList;
import java.util.List;

public class PageMe extends SPageFragmentBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "PageMe";

    /**
     * Labels for font size values 0, 1 and 2; the stored font size indexes this array directly, so
     * its length sets the picker's range.
     */
    private static final int[] FONT_SIZE_STRING_RES = {
            R.string.slib_fz_small, R.string.slib_fz_normal, R.string.slib_fz_large
    };

    /**
     * Dimmed overlay shown while pictures are copied; it is closed on pause.
     */
    private SWaitingWindow mWaitingWindow;
    private SBackupRestoreTask mBackupRestoreTask;
    /**
     * Handler of the pending upload, or null when none is waiting; uploadParams and
     * mRunnableUploadParams keep it in step.
     */
    private SHandler mHandler;

    public PageMe() {
        super(R.layout.page_me);
    }

    @Override
    protected void init() {
        log("init");
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;

        activity.rdmRegister();

        // When login changes the account, the new account is passed to Params together with the
        // host activity.
        SLogin.init(this, SQqSdk.getInstance(activity), (newAcc) -> {
            Params.accParamsUpdated(activity, newAcc);
        });

        SRedDotTextView rdtv = findViewById(R.id.rdtv_me_faq);
        rdtv.setText(getString(R.string.slib_faq), 16, R.color.colorSubText);
        rdtv.setBold(true);
        rdtv = findViewById(R.id.rdtv_me_authors_works);
        rdtv.setText(getString(R.string.slib_authors_works), 16, R.color.colorSubText);
        rdtv.setBold(true);

        ViewGroup lay = findViewById(R.id.lay_me_frame);
        mWaitingWindow = new SWaitingWindow(lay, SWaitingWindow.STYLE_DIM);

        // When the backup task reports a writer that is the main activity, that activity is asked
        // to scroll to the list with target 0.
        mBackupRestoreTask = new SBackupRestoreTask(activity, lay,
                DataController.getInstance(activity), dWriter -> {
            if (dWriter instanceof MainActivity) {
                ((MainActivity)dWriter).scrollToList(0);
            }
        });
        findViewById(R.id.lay_me_backup).setOnClickListener(v -> {
            if (mBackupRestoreTask != null) {
                mBackupRestoreTask.openBackupDialog(false);
            }
        });

        findViewById(R.id.lay_me_sync).setOnClickListener(view -> openSyncActivity());

        findViewById(R.id.lay_me_font).setOnClickListener(view -> openFontSizeDialog());

        // Picking a background stores it as the default, schedules an upload and redraws the style
        // preview at once.
        findViewById(R.id.lay_me_style).setOnClickListener(view ->
                StyleBgDialog.showDialog(activity, Configs.getDefBgId(), bgId -> {
                    Configs.setDefBgId(bgId);
                    uploadParams();
                    updateStyle();
                }));

        SImageSwitcher sis = findViewById(R.id.sis_me_notification);
        // The stored flag is the inverse of the side the switcher reports; updateNotify maps an
        // enabled flag back to side B.
        sis.setOnSideChangedListener(side -> {
            Configs.setNotificationOn(!side);
            uploadParams();
        });

        SPwdProtSwitcher pps = findViewById(R.id.pps_me_password_protection);
        pps.setHost(activity, null);

        final SCopyPicsSwitcher cps = findViewById(R.id.cps_me_copy_pics);
        cps.setup(activity, new SCopyPicsSwitcher.EventHandler() {
            @Override
            public void onSwitchChanged(boolean isOn) {
                uploadParams();
            }

            @Override
            public void onDoCopyPicsRequired() {
                String msg = getString(R.string.slib_plase_wait);
                // The waiting window stays open until LocalImagesTask reports that its check of
                // all images is done.
                mWaitingWindow.open(activity, msg);
                LocalImagesTask.getInstance(activity).checkAll(activity, () -> mWaitingWindow.close());
            }
        });

        findViewById(R.id.lay_me_share).setOnClickListener(view -> share());

        findViewById(R.id.lay_me_score).setOnClickListener(view -> score());

        findViewById(R.id.lay_me_authors_works).setOnClickListener(view -> openAuthorsWorksActivity());

        findViewById(R.id.lay_me_faq).setOnClickListener(view -> {
            SFaq.startActivity((MainActivity) getHost());
        });

        findViewById(R.id.lay_me_thanks).setOnClickListener(view -> {
        });

        findViewById(R.id.lay_me_terms_of_use).setOnClickListener(view -> {
            Intent i = new Intent(activity, STermsOfUseActivity.class);
            startActivity(i);
        });

        findViewById(R.id.lay_me_ver).setOnClickListener(view -> {
        });

        TextView tv = findViewById(R.id.tv_me_ver_set);
        tv.setText(SAppInfo.getVer(activity));
    }

    @Override
    public void update() {
        log("update");
        // Login state is refreshed first, so updateSync below reads the current account id.
        SLogin.onResume(this);

        updateSync();

        updateFont();

        updateStyle();

        SPwdProtSwitcher pps = findViewById(R.id.pps_me_password_protection);
        pps.update();

        SCopyPicsSwitcher cps = findViewById(R.id.cps_me_copy_pics);
        cps.update();

        updateNotify();
    }

    @Override
    public void onPause() {
        // The waiting window and backup task are told before the base class pauses, so their
        // windows do not stay over a paused page.
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }

        if (mBackupRestoreTask != null) {
            mBackupRestoreTask.onPause();
        }

        super.onPause();
    }

    @Override
    public void onRelease() {
        log("onRelease");

        if (mBackupRestoreTask != null) {
            mBackupRestoreTask.onDestroy();
        }

        super.onRelease();
    }

    /**
     * Debounces uploads by cancelling any pending run and posting a new one 1000 ms later.
     * Changing the font and then the style half a second apart drops the first post, so one upload
     * runs a second after the style change.
     */
    private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }

        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    @Override
    public boolean onBackPressed() {
        // Back goes in turn to the password switcher, the copy-pictures switcher and the backup
        // task, and the first one that handles it ends the chain. Otherwise the base page decides.
        SPwdProtSwitcher pwdswitch = findViewById(R.id.pps_me_password_protection);
        if (pwdswitch != null) {
            if (pwdswitch.onBackPressed()) return true;
        }

        SCopyPicsSwitcher cpsswitch = findViewById(R.id.cps_me_copy_pics);
        if (cpsswitch != null) {
            if (cpsswitch.onBackPressed()) return true;
        }

        if (mBackupRestoreTask != null) {
            if (mBackupRestoreTask.onBackPressed()) return true;
        }

        return super.onBackPressed();
    }

    private void openSyncActivity() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;

        SyncActivity.startActivityForResult(activity);
    }

    private void updateSync() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;

        View laySync = findViewById(R.id.lay_me_sync);
        // The sync row is shown only for a signed-in account, one whose id is above zero.
        if (SUserAcc.getId() > 0) {
            laySync.setVisibility(View.VISIBLE);
        } else {
            laySync.setVisibility(View.GONE);
        }

        TextView tv = findViewById(R.id.tv_me_sync_set);
        tv.setText(SyncActivity.getSyncConfig(activity));
    }

    private void openFontSizeDialog() {
        List<SNumberPickerDlg.Info> infoList = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.slib_font_size);
        info.minValue = 0;
        // The picker range runs from 0 to the last label index, so 0..2 with three labels.
        info.maxValue = FONT_SIZE_STRING_RES.length - 1;
        info.value = Configs.getFontSize();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal) {
                Configs.setFontSize(newVal);
                uploadParams();
                updateFont();
            }

            @Override
            public String getDisplayValue(final int newVal) {
                // newVal stays within the picker's range, so it indexes the labels directly.
                return getString(FONT_SIZE_STRING_RES[newVal]);
            }

            @Override
            public String getMessage(int value) {
                return null;
            }
        };
        infoList.add(info);
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity != null) {
            SNumberPickerDlg.showDialog(activity, infoList);
        }
    }

    private void updateFont() {
        TextView tv = findViewById(R.id.tv_me_font_set);
        int fontSize = Configs.getFontSize();
        // Out-of-range stored values such as 5 or -1 show the first label; the stored value itself
        // is left unchanged.
        if (fontSize < 0 || fontSize >= FONT_SIZE_STRING_RES.length) {
            fontSize = 0;
        }
        tv.setText(getString(FONT_SIZE_STRING_RES[fontSize]));
    }

    private void updateStyle() {
        ImageView iv = findViewById(R.id.iv_me_style);
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;
        StyleBg.showImage(iv, Configs.getDefBgId());
    }

    private void share() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;

        DataController.share(activity);
    }

    private void score() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;

        SNet.visitMarketDetail(activity);

        // The app is marked as scored as soon as the market page opens, whether or not the user
        // rates it.
        Configs.setAlreadyScored(true);
    }

    private void openAuthorsWorksActivity() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;

        SAuthorsWorksActivity.startActivity(activity);
    }

    private void updateNotify() {
        SImageSwitcher sis = findViewById(R.id.sis_me_notification);
        if (Configs.isNotificationOn()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }
    }

    private static void log(final String msg) {
        if (BuildConfig.DEBUG && DEBUG) {
            Log.i(TAG, msg);
        }
    }

    /**
     * mHandler is cleared before the upload so the next uploadParams finds no pending run to
     * cancel.
     */
    private final Runnable mRunnableUploadParams = () -> {
        mHandler = null;
        Params.upload((MainActivity) getHost());
    };
}
