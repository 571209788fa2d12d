/*
 * Canvas helpers: renders a view into a bitmap.
 */
package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class SCanvas {
    private static final String TAG = "SCanvas";

    /**
     * Draws view, as laid out, into a new width x height ARGB_8888 bitmap.
     */
    public static Bitmap convertViewToBitmap(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
