/*
 * Base of the app's job services. schedule() registers a periodic job (every 15 minutes, the
 * shortest JobScheduler allows) for the given service class under a fixed id, replacing any job
 * of that id, and keeps the caller's EventHandler for that class. When the system runs the job,
 * onStartJob passes the service as Context to the handler's onStart; onStopJob calls onStop.
 * The handler lives in this process only: a job started after the process was gone finds none
 * and does nothing.
 */
package com.velsadex.slib.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class SJobServiceBase extends JobService {
    private static final String TAG = "SJobServiceBase";
    private static final long PERIOD_MILLIS = 15 * 60 * 1000L;

    public interface EventHandler {
        void onStart(Context context);
        void onStop();
    }

    private static final Map<Class<?>, EventHandler> sHandlers = new HashMap<>();

    /**
     * Returns false when the system refuses the job.
     */
    protected static boolean schedule(Context context, int jobId, Class<?> serviceClass, EventHandler handler) {
        synchronized (sHandlers) {
            sHandlers.put(serviceClass, handler);
        }
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) {
            return false;
        }
        JobInfo info = new JobInfo.Builder(jobId, new ComponentName(context, serviceClass))
                .setPeriodic(PERIOD_MILLIS)
                .build();
        try {
            return js.schedule(info) == JobScheduler.RESULT_SUCCESS;
        } catch (IllegalArgumentException e) {
            // Thrown when the service is not declared with the job-service permission.
            Log.e(TAG, "schedule: " + e.getMessage());
            return false;
        }
    }

    private EventHandler handler() {
        synchronized (sHandlers) {
            return sHandlers.get(getClass());
        }
    }

    /** The handler's work is done when onStart returns, so the job is finished here. */
    @Override
    public boolean onStartJob(JobParameters params) {
        EventHandler handler = handler();
        if (handler != null) {
            handler.onStart(this);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        EventHandler handler = handler();
        if (handler != null) {
            handler.onStop();
        }
        return false;
    }
}
