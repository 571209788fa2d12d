/*
 * Maps a mood code from 0 to 9 to its face icon and its calendar background drawable. Both arrays
 * are indexed by the code constants, so each mood needs an entry at the same index in each array.
 */
package com.velsadex.qdiary;

import android.util.Log;
import android.widget.ImageView;

class Mood {
    private static final String TAG = "Mood";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    private static final int[] MOOD_DRAWABLE_RES = {
            R.drawable.img_mood_none,
            R.drawable.img_mood_sad,
            R.drawable.img_mood_smile,
            R.drawable.img_mood_laugh,
            R.drawable.img_mood_cute,
            R.drawable.img_mood_devil,
            R.drawable.img_mood_daze,
            R.drawable.img_mood_cry,
            R.drawable.img_mood_yes,
            R.drawable.img_mood_sick
    };

    /**
     * Same order as the icon array; several moods share a background colour.
     */
    private static final int[] MOOD_CAL_BG_RES = {
            R.drawable.img_cal_bg_g,
            R.drawable.img_cal_bg_r,
            R.drawable.img_cal_bg_g,
            R.drawable.img_cal_bg_y,
            R.drawable.img_cal_bg_y,
            R.drawable.img_cal_bg_r,
            R.drawable.img_cal_bg_g,
            R.drawable.img_cal_bg_b,
            R.drawable.img_cal_bg_y,
            R.drawable.img_cal_bg_b
    };

    static int NONE = 0;
    static int SAD = 1;
    static int SMILE = 2;
    static int LAUGH = 3;
    static int CUTE = 4;
    static int DEVIL = 5;
    static int DAZE = 6;
    static int CRY = 7;
    static int YES = 8;
    static int SICK = 9;

    /**
     * The icon array's length gives the number of mood codes, which is 10 here.
     */
    static int size() {
        return MOOD_DRAWABLE_RES.length;
    }

    static int getCalBg(int mood) {
        // Codes outside the array get the img_cal_bg_w background instead of throwing.
        if ((mood < 0) || (mood >= MOOD_CAL_BG_RES.length))
            return R.drawable.img_cal_bg_w;
        return MOOD_CAL_BG_RES[mood];
    }

    static void showImage(ImageView imageView, int mood) {
        if (imageView == null)
            return;
        // An out-of-range mood leaves the view's current image unchanged.
        if ((mood < 0) || (mood >= MOOD_DRAWABLE_RES.length))
            return;
        imageView.setImageResource(MOOD_DRAWABLE_RES[mood]);
    }
}
