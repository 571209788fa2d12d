/*
 * Holds one article record: ids, name, language, cover path, links and creation and update times
 * in Unix seconds. getTimestamp renders updated_at as a time only for today, as a localized
 * yesterday prefix plus time for the day before, and as month-day plus time otherwise. showCover
 * shows a bundled default image when no cover is set. Otherwise it loads the cover URL through
 * Glide with center crop and rounded corners, showing the default image while loading. Both
 * methods catch every exception and log it, returning "" or leaving the view as it was.
 */
package com.velsadex.slib.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SArticle {
    private static final String TAG = "SArticle";
    private static final boolean DEBUG = false;
    public static final int COVER_CORNER_RADIUS = 3;

    public int id = 0;
    public int grp_id = 0;
    public String name = "";
    public String lang = "";
    public int author_id = 0;
    public String cover = "";
    public String url = "";
    public String wx_url = "";
    public int created_at = 0;
    public int updated_at = 0;

    public SArticle() {}

    /**
     * Copies field by field; src must not be null, and the strings are shared, not duplicated.
     */
    public SArticle(SArticle src) {
        id = src.id;
        grp_id = src.grp_id;
        name = src.name;
        lang = src.lang;
        author_id = src.author_id;
        cover = src.cover;
        url = src.url;
        wx_url = src.wx_url;
        created_at = src.created_at;
        updated_at = src.updated_at;
    }

    public String getTimestamp(@NonNull Context ctx) {
        // An unset or non-positive update time yields "" without any date work.
        if (updated_at <= 0) return "";
        try {
            int time = SDateTime.getDepoch(updated_at);
            int base = SDateTime.getDepoch(0);
            String format;
            // Equal getDepoch values choose the time-only pattern, and a value one less than
            // today's chooses the yesterday pattern.
            if (time == base) {
                format = "HH:mm";
            } else if (time + 1 == base) {
                format = ctx.getString(R.string.slib_yesterday) + " HH:mm";
            } else {
                format = "MM-dd HH:mm";
            }
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
            sdf.applyPattern(format);
            // The seconds are widened to long before multiplying: 1,700,000,000 × 1000 would
            // overflow int.
            return sdf.format(((long)updated_at) * 1000);
        } catch (Exception e) {
            log("Exception: " + e);
            return "";
        }
    }

    public void showCover(Context ctx, ImageView iv) {
        if (ctx == null || iv == null) return;
        try {
            if (cover == null || cover.isEmpty()) {
                iv.setImageResource(R.drawable.img_content_slightfun);
            } else {
                // The full address is the result of SAppInfo.getResUrl for this cover, with the
                // cover path appended.
                String urlString = SAppInfo.getResUrl(ctx, this.cover) + cover;
                if (DEBUG) log("cover img: " + urlString);
                ArrayList<Transformation<Bitmap>> transforms = new ArrayList<>();
                transforms.add(new CenterCrop());
                // The 3 dp radius is converted to pixels for the current screen before Glide
                // rounds the corners.
                transforms.add(new RoundedCorners(SScreen.dp2Px(COVER_CORNER_RADIUS)));
                Glide.with(ctx).load(urlString).transform(new MultiTransformation<>(transforms))
                        .placeholder(R.drawable.img_content_slightfun)
                        .transition(DrawableTransitionOptions.withCrossFade()).into(iv);
            }
        } catch (Exception e) {
            log("Exception: " + e);
        }
    }

    private static void log(String msg) {
    }
}
