/*
 * Holds one day's display record: background and clip image URIs, a motto with its colors and font
 * size, like data and timestamps. It is serialized to and from JSON with Gson. Fallback images and
 * the motto come from static resource ids that setDefResId sets; until then they are 0. The show
 * methods paint given views. Motto text, mask color and like data depend on a global today-mode
 * flag kept in SConfigsBase, not on this object.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SFileManager;

import java.io.File;

public class SToday {
    private static final String TAG = "SToday";
    private static final boolean DEBUG = false;
    private static void log(String info) { if (DEBUG) Log.d(TAG, info); }

    public int id;
    public int depoch;
    public String uriBg;
    public String uriClip;
    public String motto;
    public String bgColor;
    public String fontColor;
    public String maskColor;
    public int fontSizeDp;
    public int likeNum;
    public boolean liked;
    public int createdAt;
    public int updatedAt;

    /**
     * Zero until setDefResId runs; showBg and showClip fall back to them whenever the matching URI
     * is empty.
     */
    private static int sDefBgResId;
    private static int sDefClipResId;
    private static int sDefMottoResId;
    public static void setDefResId(int bgResId, int clipResId, int mottoResId) {
        sDefBgResId = bgResId;
        sDefClipResId = clipResId;
        sDefMottoResId = mottoResId;
    }

    /**
     * With a null context the colors stay null and the motto becomes an empty string; createdAt is
     * stamped with the current epoch time while updatedAt starts at 0.
     */
    public SToday(Context context) {
        id = 0;
        depoch = 0;
        uriBg = "";
        uriClip = "";
        if (context != null) {
            if (sDefMottoResId != 0)
                motto = context.getString(sDefMottoResId);
            bgColor = "#" + SRecord.colorString(ContextCompat.getColor(context, R.color.colorTodayBg));
            fontColor = "#" + SRecord.colorString(ContextCompat.getColor(context, R.color.colorTodayFont));
            maskColor = "#" + SRecord.colorString(ContextCompat.getColor(context, R.color.colorTodayMask));
        }
        if (motto == null)
            motto = "";
        fontSizeDp = 14;
        likeNum = 0;
        liked = false;
        createdAt = SDateTime.getEpochTime();
        updatedAt = 0;
    }

    /**
     * Field-by-field copy; a null argument leaves every field at its Java default (0, null or
     * false).
     */
    public SToday(SToday today) {
        if (today != null) {
            id = today.id;
            depoch = today.depoch;
            uriBg = today.uriBg;
            uriClip = today.uriClip;
            motto = today.motto;
            bgColor = today.bgColor;
            fontColor = today.fontColor;
            fontSizeDp = today.fontSizeDp;
            maskColor = today.maskColor;
            likeNum = today.likeNum;
            liked = today.liked;
            createdAt = today.createdAt;
            updatedAt = today.updatedAt;
        }
    }

    public String getDateString() {
        // Formats the start of the day containing depoch as yyyy-MM-dd.
        return SRecord.getTimeString(SDateTime.getDayBeginEpoch(depoch), "yyyy-MM-dd");
    }

    /**
     * Builds and returns a new object from the JSON and leaves this instance unchanged.
     */
    public SToday decode(String jsonString) {
        return new Gson().fromJson(jsonString, SToday.class);
    }

    public String encode() {
        return new Gson().toJson(this);
    }

    public static String getSuffix() {
        return "s";
    }

    /**
     * Packs the components as alpha in bits 24-31, then red, green and blue. Null input yields 0,
     * which is fully transparent; when parsing throws, components already assigned keep their
     * values.
     */
    public static int getColor(String colorString) {
        int a = 0, r = 0, g = 0, b = 0;
        if (colorString != null) {
            try {
                if (colorString.startsWith("#") && colorString.length() >= 7) {
                    // #RRGGBB is opaque; #AARRGGBB, as the constructor writes it, keeps its alpha.
                    final int color = SRecord.parseColor(colorString);
                    a = color >>> 24;
                    r = (color >> 16) & 0xFF;
                    g = (color >> 8) & 0xFF;
                    b = color & 0xFF;
                } else if (colorString.startsWith("(") && colorString.endsWith(")")) {
                    String array[] = colorString.substring(1, colorString.length() - 1).split(",");
                    if (array.length == 4) {
                        // Scales a 0-1 alpha to a byte: 1.0 gives 256.5, truncated to 256, minus 1
                        // is 255; 0.5 gives 128.5, truncated to 128, minus 1 is 127; 0 stays 0.
                        a = Math.max(0, (int) (Float.parseFloat(array[3]) * 256f + 0.5f) - 1) & 0xFF;
                        r = Integer.parseInt(array[0]) & 0xFF;
                        g = Integer.parseInt(array[1]) & 0xFF;
                        b = Integer.parseInt(array[2]) & 0xFF;
                    }
                }
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        return (a << 24) + (r << 16) + (g << 8) + b;
    }

    public void showBg(ImageView targetImageView) {
        if (targetImageView == null)
            return;
        if (uriBg != null && !uriBg.isEmpty()) {
            try {
                // The signature is keyed on the file's last-modified value, so Glide reloads when
                // the file changes under the same URI; any exception is only logged and leaves the
                // view as it was.
                ObjectKey signature = new ObjectKey(SFileManager.getFileLastModified(targetImageView.getContext(), uriBg));
                Glide.with(targetImageView.getContext())
                        .load(uriBg)
                        .centerCrop()
                        .signature(signature)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(targetImageView);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        } else {
            targetImageView.setImageResource(sDefBgResId);
        }
    }

    public void showClip(ImageView targetImageView) {
        if (targetImageView == null)
            return;
        if (uriClip != null && !uriClip.isEmpty()) {
            try {
                ObjectKey signature = new ObjectKey(SFileManager.getFileLastModified(targetImageView.getContext(), uriClip));
                Glide.with(targetImageView.getContext())
                        .load(uriClip)
                        .centerCrop()
                        .signature(signature)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(targetImageView);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        } else {
            targetImageView.setImageResource(sDefClipResId);
        }
    }

    /**
     * Text color and size are always applied; the motto and mask background appear only in today
     * mode, otherwise the view gets a transparent background and empty text.
     */
    public void showMotto(TextView targetTextView) {
        if (targetTextView != null) {
            targetTextView.setTextColor(getColor(fontColor));
            targetTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
            if (inTodayMode()) {
                targetTextView.setBackgroundColor(getColor(maskColor));
                targetTextView.setText(motto);
            } else {
                targetTextView.setBackgroundColor(Color.TRANSPARENT);
                targetTextView.setText("");
            }
        }
    }

    public void showLikeInfo(ImageView ivLike, TextView tvLikeNum) {
        if (ivLike != null) {
            ivLike.setImageResource(inTodayMode() ? (liked ? R.drawable.img_today_like_h : R.drawable.img_today_like_d) : 0);
            ivLike.setVisibility(View.GONE);
        }
        if (tvLikeNum != null) {
            tvLikeNum.setTextColor(getColor(fontColor));
            // The count is written only in today mode and only when it reaches 100 or more.
            tvLikeNum.setText(inTodayMode() && likeNum >= 100 ? ("" + likeNum) : "");
            tvLikeNum.setVisibility(View.GONE);
        }
    }

    public void showToolBar(View topLay) {
        if (topLay != null) {
            if (inTodayMode())
                topLay.setBackgroundColor(getColor(maskColor));
            else
                topLay.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * A global setting, so every instance reports the same mode.
     */
    public boolean inTodayMode() { return SConfigsBase.isInTodayMode(); }

    public void setInTodayMode(boolean _todayMode) {
        SConfigsBase.setInTodayMode(_todayMode);
    }

    public boolean myBgAvailable() {
        String uriBg = SConfigsBase.getTodayMyBgUri();
        String uriClip = SConfigsBase.getTodayMyBgClip();

        if (uriBg.isEmpty() || uriClip.isEmpty())
            return false;

        if (uriBg.startsWith("content://"))
            return false;

        File bgFile = new File(uriBg);
        File clipFile = new File(uriClip);

        return bgFile.exists() && clipFile.exists();
    }
}
