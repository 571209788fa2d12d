/*
 * Lets a host activity pick or create a document through the Storage Access Framework and then
 * streams that document through an EventHandler on a background thread. createFile or openFile
 * stores the handler and launches the system picker. The result callback reports onOpened, starts
 * one shared HandlerThread, posts a WorkerTask and shows the waiting window if one was built. The
 * worker opens the uri read-write, fills buffers from getReadBuffer until end of file, then writes
 * chunks from getWriteBytes. It then posts a MainTask back through mMainHandler, which closes the
 * window and calls onClosed or onError. onDestroy stops the thread.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.widget.SWaitingWindow;
import com.velsadex.slib.utils.SLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class SStorage {
    private static final String TAG = "SStorage";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) SLog.log(TAG + ": " + msg);
    }

    /**
     * The defaults only log. Because getReadBuffer and getWriteBytes return null, a subclass that
     * overrides neither reads nothing and writes nothing, so the worker just opens and closes the
     * file.
     */
    public static abstract class EventHandler {
        public void onOpened(SStorage storage, Uri uri) {
            log("onOpened " + (uri == null ? "failed." : uri.toString()));
        }
        public void onReadBytes(byte[] bytes, int len) {
            log("onReadBytes");
        }
        /**
         * Called before every read pass and the returned array is filled from its start. Returning
         * null ends the read phase, and so does end of file.
         */
        public byte[] getReadBuffer() {
            log("getReadBuffer");
            return null;
        }
        /**
         * pos is the total number of bytes already written. For example, after chunks of 4096 and
         * 100 bytes the next call gets 4196. Returning null ends the write phase.
         */
        public byte[] getWriteBytes(int pos) {
            log("getWriteBytes");
            return null;
        }
        public void onClosed(SStorage storage) {
            log("onClosed");
        }
        /**
         * uri is null when the picker returned OK without a uri. After failed I/O it is the uri
         * the worker was given.
         */
        public void onError(SStorage storage, Uri uri) {
            log("onError");
        }
    }

    private final SHandler mMainHandler;
    private final SActivityBase mHost;
    /**
     * Stays null when the constructor got no superRoot, and every use checks for that.
     */
    private SWaitingWindow mWaitingWindow;
    /**
     * Read by the worker thread on every loop pass and replaced by each createFile or openFile
     * call, so a new pick changes the handler that a running worker talks to.
     */
    private EventHandler mEventHandler;
    /**
     * Created on the first successful pick and reused for later ones until onDestroy clears it.
     */
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Runnable mWorkerTask;

    public SStorage(SActivityBase host, ViewGroup superRoot) {
        mHost = host;
        if (superRoot != null) {
            mWaitingWindow = new SWaitingWindow(superRoot, SWaitingWindow.STYLE_DIM);
        }
        mMainHandler = new SHandler();
    }

    /**
     * Only the window is closed here; a worker that is still running goes on, and its MainTask
     * still reports.
     */
    public void onPause() {
        closeWaitingWindow();
    }

    private void closeWaitingWindow() {
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }
    }

    /**
     * Holds the SStorage weakly, so a collected instance gets no callback and the task does
     * nothing.
     */
    public static class MainTask implements Runnable {
        private final WeakReference<SStorage> mRef;
        private final String mResult;
        private final Uri mUri;

        public MainTask(SStorage host, String result, Uri uri) {
            mRef = new WeakReference<>(host);
            mResult = result;
            mUri = uri;
        }

        @Override
        public void run() {
            log("RESULT: " + mResult);
            SStorage host = mRef.get();
            if (host != null) {
                host.closeWaitingWindow();
                if (host.mEventHandler != null) {
                    // Only the exact result "done" counts as success; every other result goes to
                    // onError with the worker's uri.
                    if (mResult.equals("done")) {
                        host.mEventHandler.onClosed(host);
                    } else {
                        host.mEventHandler.onError(host, mUri);
                    }

                }
            }
        }
    }

    /**
     * Runs on the worker looper with a weak reference to its SStorage, the same way MainTask does.
     */
    public static class WorkerTask implements Runnable {
        private final WeakReference<SStorage> mRef;
        private final Uri mUri;

        public WorkerTask(SStorage host, Uri uri) {
            mRef = new WeakReference<>(host);
            mUri = uri;
        }

        @Override
        public void run() {
            // These early returns post no MainTask, so no callback fires and the waiting window
            // stays open until onPause.
            if (mUri == null) return;
            SStorage host = mRef.get();
            if (host == null) return;
            if (host.mHost == null) return;

            ParcelFileDescriptor pfd = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                // One "rw" descriptor backs both streams. If opening throws or returns null, both
                // streams stay null and the result stays "failed".
                pfd = host.mHost.getContentResolver().openFileDescriptor(mUri, "rw");
                if (pfd != null) {
                    fis = new FileInputStream(pfd.getFileDescriptor());
                    fos = new FileOutputStream(pfd.getFileDescriptor());
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
            String ret = "failed";
            String error = null;
            if (fis != null) {
                // Keeps the last buffer while no event handler is set
                byte[] buf = null;
                try {
                    do {
                        if (host.mEventHandler != null) {
                            buf = host.mEventHandler.getReadBuffer();
                        }
                        // A null buffer skips the read and then ends the loop on the check below.
                        // A read count of -1 means end of file.
                        if (buf != null) {
                            int len = fis.read(buf);
                            log("Fis read " + len);
                            if (len < 0) break;
                            if (host.mEventHandler != null) {
                                host.mEventHandler.onReadBytes(buf, len);
                            }
                        }
                        if (buf == null) break;
                    } while (true);
                } catch (Exception e) {
                    error = "failed";
                    log("Exception: " + e.getMessage());
                }
                try {
                    // fis and fos share one descriptor: on a JVM closing one closes both, so fis
                    // is left to pfd.close() below while fos still writes.
                    if (fos == null) fis.close();
                } catch (Exception e) {
                    error = "failed";
                    log("Exception: " + e.getMessage());
                }
            }
            if (fos != null) {
                int pos = 0;
                byte[] buf = null;
                try {
                    do {
                        if (host.mEventHandler != null) {
                            buf = host.mEventHandler.getWriteBytes(pos);
                        }
                        if (buf != null) {
                            fos.write(buf);
                            pos += buf.length;
                        }
                        if (buf == null) break;
                    } while (true);
                } catch (Exception e) {
                    error = "failed";
                    log("Exception: " + e.getMessage());
                }
                try {
                    fos.close();
                    pfd.close();
                    // ret becomes "done" only when both closes succeed and no earlier step set
                    // error. If fos was never created, ret keeps its initial "failed".
                    ret = error == null ? "done" : error;
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
            // Reached on every path after the early returns, so the main thread always gets a
            // result to close the window.
            host.mMainHandler.post(new MainTask(host, ret, mUri));
        }
    }

    /**
     * Runs when the picker returns. A cancelled pick, or one without data, reports onOpened with a
     * null uri. An OK result without a uri reports onError with a null uri.
     */
    private final SResultCallback mResultCallback = (resultCode, resultData) -> {
        Uri uri;
        SActivityBase activityBase = getHost();
        if (activityBase == null) return;

        if (resultCode == Activity.RESULT_OK && resultData != null) {
            // doing read/write operations on the file uri
            uri = resultData.getData();
            if (uri != null) {
                if (mEventHandler != null) {
                    mEventHandler.onOpened(this, uri);
                }
                if (mWorkerThread == null) {
                    mWorkerThread = new HandlerThread("saf");
                    mWorkerThread.start();
                }
                // A fresh Handler is built on the same looper each time, so tasks from earlier
                // picks still run in posting order. mWorkerTask keeps only the latest task, for
                // onDestroy.
                mWorkerHandler = new Handler(mWorkerThread.getLooper());
                mWorkerTask = new WorkerTask(this, uri);
                mWorkerHandler.post(mWorkerTask);
                String msg = activityBase.getString(R.string.slib_please_wait);
                if (mWaitingWindow != null) {
                    mWaitingWindow.open(activityBase, msg);
                }

            } else {
                if (mEventHandler != null) {
                    mEventHandler.onError(this, null);
                }
            }
        } else {
            if (mEventHandler != null) {
                mEventHandler.onOpened(this, null);
            }
        }
    };

    public void createFile(String mimeType, String fileName, EventHandler event) {
        if (mHost == null) return;
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = "*/*";
        }
        mEventHandler = event;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        mHost.startActivityForResult(intent, mResultCallback);
    }

    /**
     * Works the same way as createFile but opens an existing document, which the worker reads
     * first and then writes.
     */
    public void openFile(String mimeType, EventHandler event) {
        if (mHost == null) return;
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = "*/*";
        }
        mEventHandler = event;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        mHost.startActivityForResult(intent, mResultCallback);
    }

    public SActivityBase getHost() {
        return mHost;
    }

    /**
     * Removing the queued task first keeps it from running during quitSafely. A task that is
     * already running is not interrupted.
     */
    public void onDestroy() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }
}
