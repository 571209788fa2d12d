/*
 * Serves as the abstract application base that prepares shared library services once per process
 * start. onCreate first loads the stored configs, then adjusts the stored last query-stat time and
 * registers activity and process lifecycle observers. It then initializes the WeChat helper and,
 * on the "Play" channel only, schedules an hourly unique periodic worker. Last, it creates the ad
 * and pay SDKs by reflection from classes given by the subclass, through four abstract methods,
 * and hands them to their singleton controllers, passing null when none could be made. When the
 * whole app comes to the foreground, the process observer forwards this to the ad SDK's
 * onAppStart.
 */
package com.velsadex.slib.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.velsadex.slib.activity.LabelFormatter;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SDateTime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

@SuppressLint("Registered")
abstract public class SApplication extends Application implements Configuration.Provider {
    private static final String TAG = "SApplication";
    private static final boolean DEBUG = false;

    /**
     * Both intervals are in the units returned by SDateTime.getEpochTime and are only used to
     * rewrite the stored last query-stat time.
     */
    public static final int MIN_INTERVAL = 10;
    public static final int AUTO_QUERY_STAT_INTERVAL = 120;

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager is configured to log only at INFO level and above.
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }

    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);

        // Must run before getLastQueryStatTime is read, since that value comes from the loaded
        // configs.
        SConfigsBase.load(this);

        int curTime = SDateTime.getEpochTime();
        int lastConfTime = SConfigsBase.getLastQueryStatTime();
        // If at least MIN_INTERVAL has passed, the stored time is cleared to 0. Otherwise it moves
        // back by 110. For example, stored 1000 and now 1005 gives 890, and 890 + 120 = 1010,
        // which is the old time plus MIN_INTERVAL. A stored 0 is left alone.
        if (lastConfTime > 0) {
            if (curTime >= lastConfTime + MIN_INTERVAL) {
                if (DEBUG) log("setLastQueryStatTime set 0");
                SConfigsBase.setLastQueryStatTime(0);
            } else {
                lastConfTime += (MIN_INTERVAL - AUTO_QUERY_STAT_INTERVAL);
                if (DEBUG) log(LabelFormatter.format("setLastQueryStatTime set ", lastConfTime));
                SConfigsBase.setLastQueryStatTime(lastConfTime);
            }
        }

        registerActivityLifecycleCallbacks(new SActivityLifecycle());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new SLifecycleObserver());

        SWechat.getInstance().init(this);

        // The channel string must equal "Play" exactly; any other channel never schedules the
        // notify worker.
        if (SAppInfo.getChannel(this).equals("Play")) {
            String uniqueName = notifyWorkName();
            if (DEBUG) log("notifyWorkName is " + uniqueName);

            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .setRequiresBatteryNotLow(false).setRequiresCharging(false).setRequiresStorageNotLow(false)
                    .build();

            //noinspection ConstantConditions
            PeriodicWorkRequest request = new PeriodicWorkRequest
                    .Builder(notifyWorkerClass(), 1, TimeUnit.HOURS).addTag(uniqueName)
                    .setConstraints(constraints).build();

            // With the KEEP policy (work-runtime 2.7 has no UPDATE), a pending periodic work of the
            // same unique name, made from the same request, stays and is not enqueued a second time.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(uniqueName, ExistingPeriodicWorkPolicy.KEEP, request);
        }

        // adSdk stays null when the subclass gives no class or reflection fails. setSdk is still
        // called, so the controller always ends up with this run's value.
        SAdSdkBase adSdk = null;
        SAdController adController = SAdController.getInstance();
        Class<? extends SAdSdkBase> cls = adSdkClass();
        if (cls != null) {
            try {
                // Needs a no-argument constructor. Only reflection failures are caught; an
                // exception of another type thrown by onAppCreate is not caught.
                Constructor<? extends SAdSdkBase> ctor = cls.getDeclaredConstructor();
                adSdk = ctor.newInstance();
                // onAppCreate runs before the SDK is handed to the controller.
                adSdk.onAppCreate(this);
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
                log("Exception: " + e.getMessage());
            }
        }
        adController.setSdk(adSdk);

        SPaySdkBase paySdk = null;
        SPayController payController = SPayController.getInstance();
        Class<? extends SPaySdkBase> cls1 = paySdkClass();
        if (cls1 != null) {
            try {
                Constructor<? extends SPaySdkBase> ctor = cls1.getDeclaredConstructor();
                paySdk = ctor.newInstance();
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
                log("Exception: " + e.getMessage());
            }
        }
        // Unlike the ad SDK, the pay SDK receives no separate create call here; the application is
        // passed along with it to the controller.
        payController.setSdk(paySdk, this);
    }

    abstract public Class<? extends Worker> notifyWorkerClass();
    abstract public String notifyWorkName();
    abstract public Class<? extends SAdSdkBase> adSdkClass();
    abstract public Class<? extends SPaySdkBase> paySdkClass();

    private static void log(String msg) {
    }

    public static class SActivityLifecycle implements Application.ActivityLifecycleCallbacks {
        /**
         * The private constructor means only SApplication creates this observer; every callback
         * only logs, and only when DEBUG is set.
         */
        private SActivityLifecycle() {}

        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            if (DEBUG) log("onActivityCreated ");
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            if (DEBUG) log("onActivityDestroyed ");
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            if (DEBUG) log("onActivityPaused ");
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            if (DEBUG) log("onActivityResumed ");
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            if (DEBUG) log("onActivitySaveInstanceState ");
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            if (DEBUG) log("onActivityStarted ");
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            if (DEBUG) log("onActivityStopped ");
        }
    }

    public static class SLifecycleObserver implements DefaultLifecycleObserver {
        private SLifecycleObserver() {}

        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            if (DEBUG) log("Lifecycle onCreate " + owner.getClass());
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            if (DEBUG) log("Lifecycle onDestroy " + owner.getClass());
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            if (DEBUG) log("Lifecycle onPause " + owner.getClass());
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            if (DEBUG) log("Lifecycle onResume " + owner.getClass());
        }

        /**
         * ProcessLifecycleOwner sends onStart when the app as a whole comes to the foreground. The
         * SDK is read from the controller each time, so nothing happens when none was created.
         */
        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            if (DEBUG) log("Lifecycle onStart " + owner.getClass());
            SAdSdkBase adSdk = SAdController.getInstance().getSdk();
            if (adSdk != null) adSdk.onAppStart();
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            if (DEBUG) log("Lifecycle onStop " + owner.getClass());
        }
    }
}
