/*
 * Keeps a process-wide list of TextView ids, each with five font sizes, and applies the size for a
 * chosen level to matching views under an Activity or View. Callers add or remove items by id,
 * then call update() with the root and the level whenever the text size should change.
 */
package com.velsadex.slib.platform;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;


import java.util.ArrayList;

public class SResizableFontManager {
    private static final String TAG = "SResizableFontManager";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if(DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * fontSize holds one size for each level from 0 to 4.
     */
    public static class FontItem {
        int id;
        int[] fontSize = new int[5];
    };

    private static final int FONT_SIZE_MIN_IN_DP = 6;
    private static final int FONT_SIZE_MAX_IN_DP = 100;

    private final ArrayList<FontItem> mFontItemList = new ArrayList<>();

    private static SResizableFontManager sInstance = null;
    /**
     * Creates the single shared instance on the first call and returns that same instance on every
     * later call.
     */
    public static SResizableFontManager getInstance() {
        if(sInstance == null) {
            sInstance = new SResizableFontManager();
        }
        return sInstance;
    }

    private SResizableFontManager() {
        mFontItemList.clear();
    }

    /**
     * Default sizes for levels 0 to 4 are 12, 14, 16, 18 and 20.
     */
    public void addItem(int id) {
        addItem(id, 12, 14, 16, 18, 20);
    }

    private int findItem(int id) {
        for(int i = 0; i < mFontItemList.size(); i ++)
            if(mFontItemList.get(i).id == id)
                return i;
        return -1;
    }

    /**
     * An id that is already present is left untouched, so the sizes from its first registration
     * stay in effect.
     */
    public void addItem(int id, int x0, int x1, int x2, int x3, int x4) {
        int idx = findItem(id);
        if(idx < 0) {
            int[] fontSize = new int[5];
            fontSize[0] = x0;
            fontSize[1] = x1;
            fontSize[2] = x2;
            fontSize[3] = x3;
            fontSize[4] = x4;
            FontItem item = new FontItem();
            item.id = id;
            item.fontSize = fontSize;
            mFontItemList.add(item);
        }
    }

    public void removeItem(int id) {
        int idx = findItem(id);
        if(idx >= 0)
            mFontItemList.remove(idx);
    }

    /**
     * level is clamped to 0..4, so 7 becomes 4 and -1 becomes 0. Items with id 0 or a size outside
     * 6..100 are skipped. The one-argument setTextSize takes its value in sp.
     */
    public void update(Object objOnView, int level) {
        if(objOnView == null)
            return;
        if(level < 0)
            level = 0;
        if(level >= 5)
            level = 4;

        for(int i = 0; i < mFontItemList.size(); i ++) {
            FontItem item = mFontItemList.get(i);
            int id = item.id;
            if(id == 0)
                continue;
            int fs = 0;
            int[] fontSizes = item.fontSize;
            if(fontSizes != null && fontSizes.length > level)
                fs = fontSizes[level];
            if(fs < FONT_SIZE_MIN_IN_DP || fs > FONT_SIZE_MAX_IN_DP)
                continue;
            // Assigning the found view to a TextView throws ClassCastException when the id belongs
            // to another kind of view. The catch logs it and moves on to the next item.
            try {
                TextView tv = null;
                if(objOnView instanceof Activity)
                    tv = ((Activity)objOnView).findViewById(id);
                else if(objOnView instanceof View)
                    tv = ((View)objOnView).findViewById(id);
                if(tv != null) {
                    log("dbgmark fs is ==> " + fs);
                    tv.setTextSize(fs);
                }
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
    }
}
