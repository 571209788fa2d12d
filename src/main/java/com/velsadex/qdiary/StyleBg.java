/*
 * Maps a record's background index to drawable resources and applies them to views. Two parallel
 * tables share the same index. setBg and setImageViewBg read the full-size table, and showImage
 * reads the second table, which the style list uses for its items. Index 0 and any index outside a
 * table mean no background.
 */
package com.velsadex.qdiary;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

class StyleBg {
    private static final String TAG = "StyleBg";
    private static final boolean DEBUG = false;

    /**
     * Entry 0 is a placeholder so that array indices match stored bg values; the real styles are 1
     * to 16.
     */
    private static final int[] STYLE_BG_DRAWABLE_RES = {
            0,
            R.drawable.img_style_bg_01,
            R.drawable.img_style_bg_02,
            R.drawable.img_style_bg_03,
            R.drawable.img_style_bg_04,
            R.drawable.img_style_bg_05,
            R.drawable.img_style_bg_06,
            R.drawable.img_style_bg_07,
            R.drawable.img_style_bg_08,
            R.drawable.img_style_bg_09,
            R.drawable.img_style_bg_10,
            R.drawable.img_style_bg_11,
            R.drawable.img_style_bg_12,
            R.drawable.img_style_bg_13,
            R.drawable.img_style_bg_14,
            R.drawable.img_style_bg_15,
            R.drawable.img_style_bg_16
    };
    /**
     * The placeholder is counted too, so this returns 17, and a loop from 0 yields one
     * no-background entry plus 16 styles.
     */
    static int size(){
        return STYLE_BG_DRAWABLE_RES.length;
    }

    /**
     * This table is indexed the same way as STYLE_BG_DRAWABLE_RES; for indices 8 to 11 it holds
     * the same full-size drawables.
     */
    private static final int[] STYLE_BG_S_DRAWABLE_RES = {
            0,
            R.drawable.img_style_bg_01s,
            R.drawable.img_style_bg_02s,
            R.drawable.img_style_bg_03s,
            R.drawable.img_style_bg_04s,
            R.drawable.img_style_bg_05s,
            R.drawable.img_style_bg_06s,
            R.drawable.img_style_bg_07s,
            R.drawable.img_style_bg_08,
            R.drawable.img_style_bg_09,
            R.drawable.img_style_bg_10,
            R.drawable.img_style_bg_11,
            R.drawable.img_style_bg_12s,
            R.drawable.img_style_bg_13s,
            R.drawable.img_style_bg_14s,
            R.drawable.img_style_bg_15s,
            R.drawable.img_style_bg_16s
    };

    static void setBg(View v, int index) {
        if (v == null) {
            return;
        }

        // Both bounds are checked, so 0, negative values and anything past 16 fall back to opaque
        // white instead of throwing.
        if ((index > 0) && (index < STYLE_BG_DRAWABLE_RES.length)) {
            v.setBackgroundResource(STYLE_BG_DRAWABLE_RES[index]);
        } else {
            v.setBackgroundColor(0xffffffff);
        }
    }

    static void setImageViewBg(ImageView v, int index) {
        if (v == null) {
            return;
        }

        if ((index > 0) && (index < STYLE_BG_DRAWABLE_RES.length)) {
            v.setImageResource(STYLE_BG_DRAWABLE_RES[index]);
        } else {
            // The image is cleared first so the white background shows through; otherwise the
            // previous style image would stay.
            v.setImageResource(0);
            v.setBackgroundColor(0xffffffff);
        }
    }

    static void showImage(ImageView v, int index) {
        // An out-of-range index only clears the image. Unlike the two setters, this method has no
        // null check, so v must not be null.
        if ((index > 0) && (index < STYLE_BG_S_DRAWABLE_RES.length)) {
            v.setImageResource(STYLE_BG_S_DRAWABLE_RES[index]);
        } else {
            v.setImageResource(0);
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
