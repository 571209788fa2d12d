/*
 * Starts system share choosers through ACTION_SEND intents for plain text, an app recommendation
 * and images. Images are first stored through SFileManager.savePublicImage, and the Uri it returns
 * becomes EXTRA_STREAM; when no Uri comes back, nothing is launched. The view and watermark
 * variants refresh the storage permission state first and do nothing while it is missing. The
 * watermark method needs the host activity, so instances made with the single-argument constructor
 * return from it without sharing.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.graphics.SEffects;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SFileManager;

public class SShare {
    private static final String TAG = "SShare";
    private static final boolean DEBUG = false;

    private final Context mContext;
    private SActivityBase mHost;

    public SShare(Context context) {
        mContext = context;
    }

    public SShare(Context context, SActivityBase host) {
        mContext = context;
        mHost = host;
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    //分享文本内容
    public static void share(Context context, String title, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // The title appears on the chooser, not in the shared content, which is only EXTRA_TEXT.
        context.startActivity(Intent.createChooser(intent, title));
    }

    public void share(String title, String text) {
        share(mContext, title, text);
    }

    public static void shareApp(Context context, int nameResId) {
        if (context == null) {
            return;
        }

        String appName = context.getString(nameResId);
        // Both the title and the content string have their XXX placeholder replaced by the app
        // name.
        share(context, context.getString(R.string.slib_share_app_title).replace("XXX", appName),
                context.getString(R.string.slib_share_app_content).replace("XXX", appName));
    }

    public static void shareImage(SActivityBase activity, String title, Bitmap bitmap) {
        if (activity == null) {
            return;
        }

        Uri uri = SFileManager.savePublicImage(activity, bitmap);
        if (uri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            activity.startActivity(Intent.createChooser(intent, title));
        }
    }

    public static void shareImage(SActivityBase activity, String title, int imgId) {
        if (activity == null) {
            return;
        }

        // Decode failures and any exception thrown while sharing are caught. They are only logged,
        // and only when DEBUG is on.
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), imgId);
            shareImage(activity, title, bitmap);
        }catch (Exception e) {
            log("Exception: " + e);
        }
    }

    public static void shareViewAsImage(SActivityBase activity, String title, View view) {
        if (activity == null) {
            return;
        }

        // Refreshes the cached permission state; when the grant is missing, this path may also
        // trigger a request and share nothing this time.
        SAppInfo.updateStoragePermission(activity);
        if (SAppInfo.hasStoragePermission()) {
            // Renders the view at its current laid-out width and height.
            Bitmap bitmap = SCanvas.convertViewToBitmap(view, view.getWidth(), view.getHeight());
            shareImage(activity, title, bitmap);
        }
    }

    public void shareImageWithWaterMark(String title, Bitmap srcBitmap, int watermark) {
        if (mHost == null || mContext == null) {
            return;
        }

        SAppInfo.updateStoragePermission(mHost);
        if (SAppInfo.hasStoragePermission()) {
            // Draws on a mutable ARGB_8888 copy, so the caller's bitmap stays unmarked.
            Bitmap dstBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Resources res = mContext.getResources();
            Bitmap bitmapLogo = BitmapFactory.decodeResource(res, watermark, null);
            SEffects.printWaterMark(dstBitmap, bitmapLogo);
            shareImage(mHost, title, dstBitmap);
        }
    }


}
