/*
 * Base for stored records: it holds the id, owner, flag and timestamp fields that subclasses
 * serialize through decode and encode, and it gathers static helpers used when records are shown.
 * The helpers turn epoch seconds and day numbers into text through getTimeString, and they parse
 * and print ARGB colors. They also load images into an ImageView with Glide, showing placeholder
 * drawables when storage permission is missing or the file does not exist. Each image request
 * carries a Glide signature, either the file's modification time or a version number, so a changed
 * source is reloaded instead of being served from cache.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SScreen;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class SRecord {
    public int id;
    public long usrId;
    public String flag;
    /**
     * Both times are epoch seconds as returned by SDateTime.getEpochTime, and the default
     * constructor leaves updatedAt at 0.
     */
    public int createdAt;
    public int updatedAt;

    // ------------------------------------------------------
    // version
    // ------------------------------------------------------
    public long ver() {
        // Base records report 0. The instance showImage passes this value as Glide's cache
        // signature, so a subclass that returns a new number forces its image to be rebuilt rather
        // than read from cache.
        return 0;
    }

    private static final String TAG = "SRecord";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Subclasses turn one line of text into a record and produce the text form of a record.
     */
    public abstract SRecord decode(String line);
    public abstract String encode();

    /**
     * A new record gets id 0, the current account from SUserAcc.getId(), a one-space flag, the
     * current time as createdAt, and updatedAt 0.
     */
    public SRecord() {
        id = 0;
        usrId = SUserAcc.getId();
        flag = " ";
        createdAt = SDateTime.getEpochTime();
        updatedAt = 0;
    }

    /**
     * With a null rhs the fields keep Java defaults, so flag is null rather than the one-space
     * flag set by the default constructor, and createdAt is 0.
     */
    public SRecord(SRecord rhs) {
        if (rhs != null) {
            this.id = rhs.id;
            this.usrId = rhs.usrId;
            this.flag = rhs.flag;
            this.createdAt = rhs.createdAt;
            this.updatedAt = rhs.updatedAt;
        }
    }

    /**
     * Copies only the five base fields, so subclass fields are left as they were. A null rhs
     * leaves this record unchanged.
     */
    public void copy(SRecord rhs) {
        if (rhs != null) {
            this.id = rhs.id;
            this.usrId = rhs.usrId;
            this.flag = rhs.flag;
            this.createdAt = rhs.createdAt;
            this.updatedAt = rhs.updatedAt;
        }
    }

    /**
     * Parses 1 to 8 hex digits, in either letter case and with an optional 0x or # prefix, into an
     * ARGB int.
     */
    public static int parseColor(String s) throws ParseException {
        if (s == null)
            throw new ParseException("Input string is null!", 0);
        int len = s.length();
        int exceptLen = 0;
        int offset = 0;
        int value = 0;
        if (s.startsWith("0x")) {
            offset = 2;
            len -= offset;
        } else if (s.startsWith("#")) {
            offset = 1;
            len -= offset;
        }
        // A bare prefix such as # or 0x leaves len at 0 and is rejected here, just like an empty
        // string.
        if (len <= 0)
            throw new ParseException("Input string is empty!", exceptLen);
        if (len > 8)
            throw new ParseException("Input string is too long!", 8);
        for (int i = 0; i < len; i++) {
            // Digits are read from the right, so digit i is shifted left by 4*i bits. The
            // ParseException offset for a bad character is that same i, counted from the last
            // digit.
            char c = s.charAt(offset + len - 1 - i);
            if (c >= '0' && c <= '9')
                value += (c - '0') << (i * 4);
            else if (c >= 'a' && c <= 'f')
                value += (c - 'a' + 10) << (i * 4);
            else if (c >= 'A' && c <= 'F')
                value += (c - 'A' + 10) << (i * 4);
            else
                throw new ParseException("Invalid char: " + c, i);
        }
        // Six or fewer digits carry no alpha, so the top byte is forced to opaque. For example,
        // #FF8800 builds 0xFF8800 and becomes 0xFFFF8800, and FFF becomes 0xFF000FFF because short
        // forms are not expanded. Eight digits such as 80FF0000 keep their own alpha of 0x80.
        if (len <= 6)
            value |= 0xff000000;
        return value;
    }

    /**
     * Prints all 32 bits as eight uppercase hex digits with no prefix. For example, 0xFFFF8800
     * becomes FFFF8800, which parseColor reads back to the same value.
     */
    public static String colorString(int color) {
        return String.format("%08X", color);
    }

    public static String getTodayString() {
        return getTimeString(SDateTime.getEpochTime(), "yyyy-MM-dd");
    }

    /**
     * Formats epoch seconds t with the device's default locale. A t of 0 or less, or a null or
     * empty pattern, gives an empty string.
     */
    public static String getTimeString(int t, String format) {
        if (t <= 0)
            return "";
        if (format == null || format.isEmpty())
            return "";
        DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // Multiplying by 1000L makes the product a long, so second counts above about 2.1 million
        // don't overflow an int when turned into milliseconds.
        Date date = new Date(t * 1000L);
        try {
            return dateFormat.format(date);
        } catch (Exception e) {
            log("Exception: " + e);
            return "";
        }
    }

    /**
     * Same as getTimeString but with Locale.US, so month and weekday names come out in English
     * whatever the device language is.
     */
    public static String getEnTimeString(int t, String format) {
        if (t <= 0)
            return "";
        if (format == null || format.isEmpty())
            return "";
        DateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        Date date = new Date(t * 1000L);
        try {
            return dateFormat.format(date);
        } catch (Exception e) {
            log("Exception: " + e);
            return "";
        }
    }

    public static String getDepochString(int depoch) {
        return getDepochString(depoch, false);
    }

    /**
     * depoch is a day number, and it is turned into seconds with SDateTime.getDayBeginEpoch before
     * formatting. With a Context the pattern comes from a localized string resource, and without
     * one it falls back to yyyy-MM-dd.
     */
    public static String getDepochString(Context c, int depoch, boolean withWeekDay) {
        String format;
        if (c != null) {
            format = c.getString(R.string.slib_yyyymmmd_format);
        } else {
            format = "yyyy-MM-dd";
        }
        // In SimpleDateFormat, E adds the abbreviated day-of-week name in the default locale.
        if (withWeekDay)
            format += " E";
        return getTimeString(SDateTime.getDayBeginEpoch(depoch), format);
    }

    /**
     * Variant without a Context: the pattern is always yyyy-MM-dd, with the weekday added on
     * request.
     */
    public static String getDepochString(int depoch, boolean withWeekDay) {
        String format = "yyyy-MM-dd";
        if (withWeekDay)
            format += " E";
        return getTimeString(SDateTime.getDayBeginEpoch(depoch), format);
    }

    public static String getYYDepochString(int depoch) {
        return getYYDepochString(null, depoch);
    }

    /**
     * Without a Context the fallback pattern yy-M-d gives a two-digit year and drops leading zeros
     * from month and day.
     */
    public static String getYYDepochString(Context c, int depoch) {
        String format;
        if (c != null) {
            format = c.getString(R.string.slib_yymmmd_format);
        } else {
            format = "yy-M-d";
        }
        return getTimeString(SDateTime.getDayBeginEpoch(depoch), format);
    }

    public static String getShortDepochString(int depoch) {
        return getShortDepochString(null, depoch);
    }

    /**
     * Without a Context the fallback pattern M-d gives month and day only, with no year.
     */
    public static String getShortDepochString(Context c, int depoch) {
        String format;
        if (c != null) {
            format = c.getString(R.string.slib_mmmd_format);
        } else {
            format = "M-d";
        }
        return getTimeString(SDateTime.getDayBeginEpoch(depoch), format);
    }

    public static String getMonthString(Context c, int depoch) {
        return getMonthString(c, depoch, false);
    }

    /**
     * isEn is checked before the Context and gives only the abbreviated English month name, with
     * no year. Otherwise the pattern is the localized resource, or yyyy-MM when c is null.
     */
    public static String getMonthString(Context c, int depoch, boolean isEn) {
        String format;
        if (isEn) {
            format = "MMM";
        } else if (c != null) {
            format = c.getString(R.string.slib_yyyymmm_format);
        } else {
            format = "yyyy-MM";
        }
        if (isEn)
            return getEnTimeString(SDateTime.getDayBeginEpoch(depoch), format);
        return getTimeString(SDateTime.getDayBeginEpoch(depoch), format);
    }

    /**
     * Returns true when the image cannot be shown: the URI is empty, the URI needs storage
     * permission that is not granted, or SFileManager reports the file as missing.
     */
    public static boolean failToShowImage(Context c, String uri) {
        if (uri == null || uri.isEmpty())
            return true;
        if (SFileManager.needStoragePermission(uri) && !SAppInfo.hasStoragePermission())
            return true;
        boolean exists = SFileManager.imageExists(c, uri);
        log("exists: " + exists);
        return !exists;
    }

    /**
     * Only URIs that need storage permission can call for the alert. The permission state is
     * refreshed from host before it is read, so a grant made since the last check is seen.
     */
    public static boolean needShowPermissionAlert(SActivityBase host, String uri) {
        if (SFileManager.needStoragePermission(uri)) {
            SAppInfo.updateStoragePermission(host);
            return !SAppInfo.hasStoragePermission();
        }
        return false;
    }

    /**
     * Both Glide caches are cleared inside a task submitted to SAsyncTask, so this method returns
     * before the clearing finishes.
     */
    public static void clearImageCache(Context c) {
        (new SAsyncTask()).submit(() -> {
            Glide.get(c).clearMemory();
            Glide.get(c).clearDiskCache();
        });
    }

    public static void showImage(ImageView iv, String uri) {
        showImage(iv, uri, 0, 0);
    }

    /**
     * A null view or an empty URI does nothing and leaves the view's previous content. Otherwise
     * the view gets the permission placeholder, the lost-image placeholder, or a Glide load. When
     * placeholderColorRes is 0 the placeholder uses the library's default background color;
     * otherwise that value is applied as a background resource.
     */
    public static void showImage(ImageView iv, String uri, int roundDp, int placeholderColorRes) {
        if (iv == null)
            return;
        if (uri == null || uri.isEmpty())
            return;
        if (SFileManager.needStoragePermission(uri) && !SAppInfo.hasStoragePermission()) {
            if (placeholderColorRes == 0)
                iv.setBackgroundColor(ContextCompat.getColor(iv.getContext(), R.color.colorPicPermissionBg));
            else
                iv.setBackgroundResource(placeholderColorRes);
            // CENTER keeps the placeholder icon at its own size instead of scaling it to the view.
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setImageResource(R.drawable.img_pic_permission);
        } else {
            log("uri: " + uri);
            boolean exists = SFileManager.imageExists(iv.getContext(), uri);
            log("exists: " + exists);
            if (!exists) {
                if (placeholderColorRes == 0)
                    iv.setBackgroundColor(ContextCompat.getColor(iv.getContext(), R.color.colorPicLostBg));
                else
                    iv.setBackgroundResource(placeholderColorRes);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageResource(R.drawable.img_pic_lost);
            } else {
                RequestOptions opts = new RequestOptions();
                // CenterCrop runs before RoundedCorners, so the corners are cut on the already
                // cropped bitmap. roundDp is converted to pixels with SScreen.dp2Px.
                if (roundDp > 0) {
                    List<Transformation<Bitmap>> transformations = new ArrayList<>();
                    transformations.add(new CenterCrop());
                    transformations.add(new RoundedCorners(SScreen.dp2Px(roundDp)));
                    MultiTransformation<Bitmap> multi = new MultiTransformation(transformations);
                    opts = opts.transform(multi);
                }
                long lastModified = SFileManager.getFileLastModified(iv.getContext(), uri);
                log("lastModified: " + lastModified);
                // Using the file's modification time as the cache key makes Glide reload a file
                // rewritten under the same URI instead of showing the old cached bitmap.
                opts = opts.signature(new ObjectKey(lastModified));
                // Exceptions thrown while the load is set up are only logged, and the view keeps
                // its current content.
                try {
                    Glide.with(iv.getContext())
                            .load(uri)
                            .apply(opts)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(iv);
                } catch (Exception e) {
                    log("Glide Exception: " + e);
                }
            }
        }
    }

    public static void showImage(ImageView iv, Uri uriX, int placeholder) {
        showImage(iv, uriX, 0, 0, placeholder);
    }

    /**
     * Unlike the String variant, this one makes no permission or existence check. Only a null URI
     * gets the lost-image placeholder, and a nonzero placeholder drawable is shown while Glide
     * loads.
     */
    public static void showImage(ImageView iv, Uri uriX, int roundDp, int placeholderColorRes, int placeholder) {
        if (iv == null)
            return;
        if (uriX == null) {
            if (placeholderColorRes == 0)
                iv.setBackgroundColor(ContextCompat.getColor(iv.getContext(), R.color.colorPicLostBg));
            else
                iv.setBackgroundResource(placeholderColorRes);
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setImageResource(R.drawable.img_pic_lost);
            return;
        }
        RequestOptions opts = new RequestOptions();
        if (roundDp > 0) {
            List<Transformation<Bitmap>> transformations = new ArrayList<>();
            transformations.add(new CenterCrop());
            transformations.add(new RoundedCorners(SScreen.dp2Px(roundDp)));
            MultiTransformation<Bitmap> multi = new MultiTransformation(transformations);
            opts = opts.transform(multi);
        }
        if (placeholder != 0)
            opts = opts.placeholder(placeholder);
        // The modification time is looked up from the URI's string form and used as the cache
        // signature, as in the String variant.
        long lastModified = SFileManager.getFileLastModified(iv.getContext(), uriX.toString());
        log("lastModified: " + lastModified);
        opts = opts.signature(new ObjectKey(lastModified));
        try {
            Glide.with(iv.getContext())
                    .load(uriX)
                    .apply(opts)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(iv);
        } catch (Exception e) {
            log("Glide Exception: " + e);
        }
    }

    /**
     * Loads a drawable resource, using the version passed in as the cache signature so that
     * changing it forces the transformed image to be rebuilt. A null view or an imgRes of 0 does
     * nothing, and exceptions from the Glide call are not caught here.
     */
    public static void showImage(long version, ImageView iv, int imgRes, int roundDp) {
        if (iv == null)
            return;
        if (imgRes == 0)
            return;
        RequestOptions opts = new RequestOptions();
        if (roundDp > 0) {
            List<Transformation<Bitmap>> transformations = new ArrayList<>();
            transformations.add(new CenterCrop());
            transformations.add(new RoundedCorners(SScreen.dp2Px(roundDp)));
            MultiTransformation<Bitmap> multi = new MultiTransformation(transformations);
            opts = opts.transform(multi);
        }
        log("dbgmark ver: " + version);
        opts = opts.signature(new ObjectKey(version));
        Glide.with(iv.getContext())
                .load(imgRes)
                .apply(opts)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(iv);
    }

    /**
     * Uses this record's ver() as the signature, so the image is refreshed when the subclass's
     * version number changes.
     */
    public void showImage(ImageView iv, int resId, int roundDp) {
        showImage(ver(), iv, resId, roundDp);
    }

    /**
     * Days next to SDateTime.getDepoch(0) get a word label. If that returns 100, depoch 99 shows
     * the yesterday string, 101 shows tomorrow, and 98 falls through to the formatted date.
     * Without a Context no label can be read, so the plain yyyy-MM-dd form is returned.
     */
    public static String getPrettyDepochString(Context c, int depoch) {
        if(c == null)
            return getDepochString(depoch, false);
        int today = SDateTime.getDepoch(0);
        int labelRes = 0;
        if(depoch == today)
            labelRes = R.string.slib_today;
        else if (depoch == today - 1)
            labelRes = R.string.slib_yesterday;
        else if (depoch == today + 1)
            labelRes = R.string.slib_tomorrow;
        if(labelRes == 0)
            return getDepochString(c, depoch, false);
        return c.getString(labelRes);
    }

    /**
     * Makes the same comparison as getPrettyDepochString but returns an empty string, instead of a
     * date, for any other day or when c is null.
     */
    public static String getPrettyDepochName(Context c, int depoch) {
        if(c == null)
            return "";
        int today = SDateTime.getDepoch(0);
        int labelRes = 0;
        if(depoch == today)
            labelRes = R.string.slib_today;
        else if (depoch == today - 1)
            labelRes = R.string.slib_yesterday;
        else if (depoch == today + 1)
            labelRes = R.string.slib_tomorrow;
        if(labelRes == 0)
            return "";
        return c.getString(labelRes);
    }

    /**
     * Keeps the time of day and time zone of t but replaces the date with year, month and day.
     * month is zero-based as in Calendar, so 0 is January. The result is epoch seconds cast to
     * int, or 0 if an exception is caught.
     */
    public static int getEpoch(int t, int year, int month, int day) {
        Date date = new Date((long) t * 1000);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(year, month, day);
            return (int)(calendar.getTimeInMillis() / 1000);
        } catch (Exception e) {
            log("Exception: " + e);
        }
        return 0;
    }
}
