/*
 * The app's main tabbed screen sets its framework flags and creates the shared data, sync and
 * local-image objects, then defines three pages (diary, calendar, me). onResume stores the current
 * value of SDateTime.getDepoch(0), registers a receiver for minute ticks and clock, date and
 * locale changes, starts the alarm service and starts syncing. onDestroy releases the sync task,
 * receiver, alarm service, word-count retry loop and image task. The receiver refreshes the
 * visible page when the depoch value changes and re-checks notifications on each tick.
 * amendWordCounts polls DataController on a handler until the last word count is amended, then
 * notifies the caller.
 */
package com.velsadex.qdiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.activity.tab.STabPageInfo;
import com.velsadex.slib.activity.tab.STabsActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SJobServiceBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SDateTime;

import java.lang.ref.WeakReference;

public class MainActivity extends STabsActivityBase {
    private static final String TAG = "MainActivity";
    private static final boolean DEBUG = true;

    private static void log(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    /**
     * Created in initServices during onFrameworkCreate, so it already exists when onResume and the
     * receiver call start on it.
     */
    private SAlarmService mAlarmService;
    private BasicReceiver mBasicReceiver;

    @Override
    protected STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState) {
        sAdControllerClass = SAdController.class;
        sLightTheme = true;
        autoQueryStatInterval = 2 * 60;
        tabStyle = 1;
        isMainActivity = true;
        needNotificationPermission = true;

        // Called only for its side effect of creating the shared DataController before the tasks
        // below fetch it.
        DataController.getInstance(this);
        mSyncTask = SyncTask.getInstance(this);
        // LocalImagesTask's worker starts here; it is released again in onDestroy.
        LocalImagesTask.getInstance(this).init();
        initServices();

        // Array index is the tab position; createPage must map the same indexes to the matching
        // page classes.
        STabPageInfo[] pageInfos = new STabPageInfo[3];
        pageInfos[0] = new STabPageInfo();
        pageInfos[0].pageBgIconResId = R.drawable.img_tab_diary_d;
        pageInfos[0].pageHiIconResId = R.drawable.img_tab_diary_h;
        pageInfos[0].tabNameResId = R.string.diary;
        pageInfos[0].titleColorResId = R.color.colorMajorBlack;
        pageInfos[0].pageTopBtnResId = 0;

        pageInfos[1] = new STabPageInfo();
        pageInfos[1].pageBgIconResId = R.drawable.img_tab_calendar_d;
        pageInfos[1].pageHiIconResId = R.drawable.img_tab_calendar_h;
        pageInfos[1].tabNameResId = R.string.calendar;
        pageInfos[1].titleColorResId = R.color.colorMajorBlack;
        // Only the calendar tab sets a top button resource; the others pass 0.
        pageInfos[1].pageTopBtnResId = R.drawable.img_calendar_today;

        pageInfos[2] = new STabPageInfo();
        pageInfos[2].pageBgIconResId = R.drawable.img_tab_me_d;
        pageInfos[2].pageHiIconResId = R.drawable.img_tab_me_h;
        pageInfos[2].tabNameResId = R.string.me;
        pageInfos[2].titleColorResId = R.color.colorMajorBlack;
        pageInfos[2].pageTopBtnResId = 0;

        return pageInfos;
    }

    @Override
    protected SPageFragmentBase createPage(int position) {
        // Falls through from default to case 0, so any position outside 0..2 also produces
        // PageToday.
        switch (position) {
            default:
            case 0:
                return new PageToday();
            case 1:
                return new PageCalendar();
            case 2:
                return new PageMe();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Depoch value taken on resume; each time tick compares against it to detect a change.
     */
    private int mCurDepoch = 0;
    @Override
    protected void onResume() {
        mCurDepoch = SDateTime.getDepoch(0);
        registerBasicReceiver();
        mAlarmService.start(this);

        // Assigned before super.onResume so the flag is already current while the base resume
        // runs.
        needCheckStoragePermission = DataController.getInstance(this).hasPicture();
        super.onResume();

        mSyncTask.start();
    }

    @Override
    protected void onDestroy() {
        mSyncTask.release();
        unregisterBasicReceiver();
        if (mAlarmService != null) {
            mAlarmService.stop();
        }
        // Removing the pending runnable and dropping the handler ends any word-count retry loop
        // that is still running.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableAmendWordCounts);
            mHandler = null;
        }
        LocalImagesTask.getInstance(this).release();
        super.onDestroy();
    }

    @Override
    protected void onAccParamsUpdated(String accParams) {
        log("onAccParamsUpdated " + ((accParams == null) ? "NULL" : accParams));
        Params.accParamsUpdated(this, accParams);
    }

    /**
     * 0 means no target; scrollToList sets it and switches to page 0, and the list page reads it
     * with getListTargetDepoch and resets it with clrListTargetDepoch.
     */
    private int mListTargetDepoch = 0;
    void scrollToList(int targetDepoch) {
        mListTargetDepoch = targetDepoch;
        scrollToPage(0);
    }

    void scrollToCalendar() {
        scrollToPage(1);
    }

    void updateSearchButton(int resId) {
        setTopButton(0, resId, 0, null, null);
    }

    int getListTargetDepoch() {
        return mListTargetDepoch;
    }

    void clrListTargetDepoch() {
        mListTargetDepoch = 0;
    }

    private SyncTask mSyncTask;

    private SHandler mHandler;
    interface AmendWordCountsEventHandler {
        void done();
    }
    /**
     * Replaced on every amendWordCounts call, so only the latest caller receives done.
     */
    private AmendWordCountsEventHandler mAmendWordCountsEventHandler;
    // Retries until the last word count has been amended
    private final Runnable mRunnableAmendWordCounts = () -> {
        // On success the handler is cleared so a later amendWordCounts starts a new loop;
        // otherwise the runnable reposts itself every 200 ms.
        if (DataController.getInstance(MainActivity.this).amendLastWordCount()) {
            mHandler = null;
            if (mAmendWordCountsEventHandler != null)
                mAmendWordCountsEventHandler.done();
        } else {
            mHandler.postDelayed(MainActivity.this.mRunnableAmendWordCounts, 200);
        }
    };

    void amendWordCounts(AmendWordCountsEventHandler eventHandler) {
        mAmendWordCountsEventHandler = eventHandler;
        // A non-null handler means a loop is already running, so a second call only swaps the
        // callback and does not post another runnable.
        if (mHandler == null) {
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableAmendWordCounts, 10);
        }
    }

    void rdmRegister() {
        // The two codes are distinct single bits (1 << 16 and 1 << 17).
        rdm.register(SRedDotManager.RED_DOT_CODE_FAQ, R.id.rdtv_me_faq);
        rdm.register(SRedDotManager.RED_DOT_CODE_AUTH_WORK, R.id.rdtv_me_authors_works);
    }

    private void registerBasicReceiver() {
        if (mBasicReceiver == null)
            mBasicReceiver = new BasicReceiver(this);
        // Besides the standard system time actions, the filter also listens for the library's own
        // minute-tick broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction("com.velsadex.slib.ACTION_MINUTE_TICK");
        registerReceiver(mBasicReceiver, intentFilter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    /**
     * Reaches the activity through a WeakReference and ignores broadcasts once it has been
     * cleared.
     */
    private class BasicReceiver extends BroadcastReceiver {
        private final WeakReference<MainActivity> mRef;

        BasicReceiver(MainActivity mainActivity) {
            mRef = new WeakReference<>(mainActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && (intent.getAction() != null)) {
                MainActivity mainActivity = mRef.get();
                if (mainActivity == null)
                    return;
                String action = intent.getAction();
                switch (action) {
                    case "com.velsadex.slib.ACTION_MINUTE_TICK":
                        mainActivity.mAlarmService.start(mainActivity);
                        DataController.checkForNotification(mainActivity);
                        break;
                    // For example, if resume stored 100 and a tick computes 101, the page
                    // refreshes and 101 is stored; later ticks that still compute 101 skip the
                    // refresh but still restart alarms and check notifications.
                    case Intent.ACTION_TIME_TICK:
                        int newDepoch = SDateTime.getDepoch(0);
                        if (newDepoch != mainActivity.mCurDepoch) {
                            mainActivity.mCurDepoch = newDepoch;
                            mainActivity.updateCurrentPage();
                        }
                        mainActivity.mAlarmService.start(mainActivity);
                        DataController.checkForNotification(mainActivity);
                        break;
                    // These actions refresh the page without updating mCurDepoch, so the next time
                    // tick still compares against the old value.
                    case Intent.ACTION_TIME_CHANGED:
                    case Intent.ACTION_DATE_CHANGED:
                    case Intent.ACTION_LOCALE_CHANGED:
                        updateCurrentPage();
                        break;
                }
            }
        }
    }

    private void initServices() {
        // On Lollipop and later a job is scheduled whose onStart checks for notifications; a
        // failed schedule is only logged, and the alarm service below is created in either case.
        if (SBuild.isLollipop()) {
            if (!NotifyJobService.schedule(this, new SJobServiceBase.EventHandler() {
                @Override
                public void onStart(Context context) {
                    DataController.checkForNotification(context);
                }

                @Override
                public void onStop() {
                }
            }))
                log("系统未能初始化JobScheduler！");
        } else {
            Log.e(TAG, "系统不支持JobScheduler！");
        }
        mAlarmService = new SAlarmService();
    }
}
