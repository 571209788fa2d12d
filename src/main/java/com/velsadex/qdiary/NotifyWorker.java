/*
 * The hourly background work the Application schedules on the "Play" channel: it runs the same
 * daily reminder check as NotifyJobService's handler.
 */
package com.velsadex.qdiary;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotifyWorker extends Worker {
    private static final String TAG = "NotifyWorker";

    public NotifyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        DataController.checkForNotification(getApplicationContext());
        return Result.success();
    }
}
