/*
 * Bitmap effects: prints a logo as a watermark into the bottom-right corner of a bitmap.
 */
package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class SEffects {
    private static final String TAG = "SEffects";

    /**
     * Draws logo onto the mutable dst in place, at most a quarter of dst's width wide and a
     * thirty-second of that width away from the right and bottom edges.
     */
    public static void printWaterMark(Bitmap dst, Bitmap logo) {
        float scale = Math.min(1f, dst.getWidth() / 4f / logo.getWidth());
        float w = logo.getWidth() * scale;
        float h = logo.getHeight() * scale;
        float margin = dst.getWidth() / 32f;
        RectF rect = new RectF(dst.getWidth() - margin - w, dst.getHeight() - margin - h,
                dst.getWidth() - margin, dst.getHeight() - margin);
        new Canvas(dst).drawBitmap(logo, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
