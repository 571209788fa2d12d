/*
 * Copies the pictures records point to (media store URIs or shared paths) into the app's own
 * Pictures folder, so a record keeps its pictures when the originals go. parse picks the pictures
 * not yet copied, start copies them on a worker thread while the copy-pics setting is on, records
 * each copy in the slib_localimg table (public name to local file name) and reports the local
 * paths through onResult on the main thread. init starts the worker, release stops it.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SLocalImagesTaskBase {
    private static final String TAG = "SLocalImagesTaskBase";
    private static final boolean DEBUG = false;

    private final Context mContext;
    private final SDCBase mDc;
    private final SHandler mMainHandler = new SHandler();
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    /**
     * Keeps names unique when two copies start within the same millisecond.
     */
    private static long sLastName;

    protected SLocalImagesTaskBase(SActivityBase activityBase, SDCBase dc) {
        mContext = activityBase.getApplicationContext();
        mDc = dc;
    }

    public void init() {
        if (mWorkerThread == null) {
            mWorkerThread = new HandlerThread(TAG);
            mWorkerThread.start();
            mWorkerHandler = new Handler(mWorkerThread.getLooper());
        }
    }

    /**
     * Copies already queued still finish; nothing new starts until init or start runs again.
     */
    public void release() {
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
            mWorkerHandler = null;
        }
    }

    /**
     * Returns the pictures of images that are neither inside the app's own folder nor copied
     * already (a stored copy whose file still exists). Never null.
     */
    protected List<String> parse(List<String> images) {
        List<String> result = new ArrayList<>();
        if (images == null || images.isEmpty()) return result;
        HashMap<String, String> copied = mDc.locImgLoad();
        String localDir = SFileManager.getLocalDirImagePath(mContext, "x");
        localDir = localDir == null ? null : localDir.substring(0, localDir.length() - 1);
        for (String img : images) {
            if (img == null || img.isEmpty() || result.contains(img)) continue;
            if (localDir != null && img.startsWith(localDir)) continue;
            String loc = copied.get(img);
            if (loc != null) {
                String path = SFileManager.getLocalDirImagePath(mContext, loc);
                if (path != null && new File(path).exists()) continue;
            }
            result.add(img);
        }
        return result;
    }

    /**
     * With copying switched off nothing is copied and onResult gets an empty list.
     */
    protected void start(List<String> imgs) {
        List<String> list = imgs == null ? new ArrayList<>() : new ArrayList<>(imgs);
        if (!SConfigsBase.needCopyPics()) list.clear();
        init();
        mWorkerHandler.post(() -> {
            List<String> paths = new ArrayList<>();
            for (String pub : list) {
                String path = copy(pub);
                if (path != null) paths.add(path);
            }
            mMainHandler.post(() -> onResult(paths));
        });
    }

    /**
     * Runs on the worker. Returns the local path, or null when the picture could not be read.
     */
    private String copy(String pub) {
        String name = newName();
        String target = SFileManager.getLocalDirImagePath(mContext, name);
        if (target == null) return null;
        int res;
        if (pub.indexOf(File.separatorChar) == 0) {
            res = SFileManager.copyImage(target, pub);
        } else {
            res = SFileManager.copyImage(mContext, target, Uri.parse(pub));
        }
        log("copy " + pub + " -> " + name + ": " + res);
        if (res != SFileManager.RES_OK) return null;
        mDc.locImgUpdate(pub, name);
        return target;
    }

    private static synchronized String newName() {
        long t = System.currentTimeMillis();
        if (t <= sLastName) t = sLastName + 1;
        sLastName = t;
        return "Img" + t;
    }

    protected void onResult(List<String> paths) {
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
