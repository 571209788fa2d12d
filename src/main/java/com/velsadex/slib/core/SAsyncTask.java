/*
 * Runs one Runnable on a background thread and reports completion on the handler's thread through
 * Callback.done. submit wraps the Runnable in mWorkerTask on a new single-thread executor. When
 * the Runnable finishes, the wrapper posts MSG_ASYNC_RUN_OVER to TaskHandler, which holds the task
 * only weakly. cancel interrupts the future and calls cancelled.
 */
package com.velsadex.slib.core;

import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SAsyncTask {
    private static final String TAG = "SAsyncTask";
    static final boolean DEBUG = false;

    private static final int MSG_ASYNC_RUN_OVER = 1;
    private Future<String> mFuture;
    private Runnable mRunnable;
    /**
     * Reads mRunnable when it runs, not when submit was called. If run throws, no message is
     * posted and done is never called.
     */
    private final Runnable mWorkerTask = new Runnable() {
        @Override
        public void run() {
            mRunnable.run();
            Message.obtain(mTaskHandler, MSG_ASYNC_RUN_OVER, 0, 0).sendToTarget();
        }
    };

    private final TaskHandler mTaskHandler;
    private final Callback mCallback;

    public static abstract class Callback {
        public abstract void done();
        public void cancelled() {}
    }

    public SAsyncTask() {
        this(null);
    }

    public SAsyncTask(Callback cb) {
        mCallback = cb;
        mTaskHandler = new TaskHandler(this);
    }

    /**
     * cancelled is called even when nothing was submitted or the work already finished. A done
     * message that was already posted can still arrive afterwards.
     */
    public void cancel() {
        if (mFuture != null) {
            mFuture.cancel(true);
        }
        if (mCallback != null) mCallback.cancelled();
    }

    public void release() {
        cancel();
    }

    public void submit(@NonNull Runnable run) {
        mRunnable = run;
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        mFuture = executor.submit(mWorkerTask, "OK");
        // The thread ends once the task has run, instead of waiting idle for more work.
        executor.shutdown();
    }

    public static class TaskHandler extends SHandler {
        private final WeakReference<SAsyncTask> mRef;

        public TaskHandler(@NonNull SAsyncTask task) {
            mRef = new WeakReference<>(task);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            SAsyncTask task = mRef.get();
            // If the task object has already been collected, the message is dropped and no
            // callback runs.
            if (task == null) return;

            if (msg.what == MSG_ASYNC_RUN_OVER && task.mCallback != null) {
                task.mCallback.done();
            }
        }
    }

    private static void log(String msg) {
    }
}
