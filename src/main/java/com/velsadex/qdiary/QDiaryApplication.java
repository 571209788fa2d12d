/*
 * The app's Application: SApplication with the app's notify worker (the daily reminder check),
 * its unique work name, and the app's ad and pay SDK classes.
 */
package com.velsadex.qdiary;

import androidx.work.Worker;

import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.ad.business.SPaySdk;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.core.SApplication;

public class QDiaryApplication extends SApplication {
    private static final String TAG = "QDiaryApplication";

    @Override
    public Class<? extends Worker> notifyWorkerClass() {
        return NotifyWorker.class;
    }

    @Override
    public String notifyWorkName() {
        return "qdiary_notify_work";
    }

    @Override
    public Class<? extends SAdSdkBase> adSdkClass() {
        return SAdSdk.class;
    }

    @Override
    public Class<? extends SPaySdkBase> paySdkClass() {
        return SPaySdk.class;
    }
}
