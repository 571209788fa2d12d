/*
 * Maps a paper style number to a drawable. Style 0 and numbers outside the table mean no paper.
 * For a view background that is plain white, and for an image it means no image. Two parallel
 * tables hold 17 entries each. The first is used for full backgrounds. The second is used by
 * showImage for the picker thumbnails, and at indices 8 to 11 it reuses the full drawables.
 */
package com.velsadex.qdiary;

import android.view.View;
import android.widget.ImageView;

class PaperBg {
    private static final String TAG = "PaperBg";
    private static final boolean DEBUG = false;

    /**
     * Slot 0 holds 0 so that a style number can index the table directly; styles 1 to 16 map to
     * real drawables.
     */
    private final static int[] STYLE_BG_DRAWABLE_RES = {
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

    private final static int[] STYLE_BG_S_DRAWABLE_RES = {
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

    /**
     * Counts slot 0 as well, so it returns 17, and the picker lists "no paper" plus 16 styles.
     */
    static int size() {
        return STYLE_BG_DRAWABLE_RES.length;
    }

    static void setBg(View v, int style) {
        if (v == null)
            return;
        // For example, style 0 or style 17 gives a white background, and style 5 sets the fifth
        // drawable.
        if (style <= 0 || style >= STYLE_BG_DRAWABLE_RES.length)
            v.setBackgroundColor(0xffffffff);
        else
            v.setBackgroundResource(STYLE_BG_DRAWABLE_RES[style]);
    }

    static void setImageViewBg(ImageView iv, int style) {
        if (iv == null)
            return;
        // Out of range, the image is cleared and the background is set to white. In range, only
        // the image is set and the background stays as it was.
        if (style <= 0 || style >= STYLE_BG_DRAWABLE_RES.length) {
            iv.setImageResource(0);
            iv.setBackgroundColor(0xffffffff);
        } else {
            iv.setImageResource(STYLE_BG_DRAWABLE_RES[style]);
        }
    }

    static void showImage(ImageView iv, int style) {
        // Uses the second table. Out of range, for example style 0, the image is cleared.
        if (style <= 0 || style >= STYLE_BG_S_DRAWABLE_RES.length)
            iv.setImageResource(0);
        else
            iv.setImageResource(STYLE_BG_S_DRAWABLE_RES[style]);
    }

    private static void log(String text) {
    }
}
