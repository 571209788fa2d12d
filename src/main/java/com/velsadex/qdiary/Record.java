/*
 * Models one diary entry on top of SRecord: text, a like value, mood and weather codes, an
 * address, image paths and a background id, serialized whole through Gson in encode() and
 * decode(). The copy constructor and both setImages overloads keep at most IMG_MAX images. The
 * date and time helpers read the inherited createdAt as epoch seconds and format it with
 * getTimeString patterns. The setTime overloads rewrite createdAt through a Calendar in the
 * default time zone.
 */
package com.velsadex.qdiary;

import android.widget.ImageView;

import com.google.gson.Gson;
import com.velsadex.slib.platform.SRecord;
import com.velsadex.slib.utils.SText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class Record extends SRecord {
    private static final String TAG = "Record";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    static final int IMG_MAX = 6;
    String content;
    int like;
    int mood;
    int weather;
    String address;
    List<String> images;
    int bg;

    Record() {
        super();
        this.content = "";
        this.like = 0;
        this.mood = 0;
        this.weather = 0;
        this.address = "";
        this.images = new ArrayList<>();
        this.bg = Configs.getDefBgId();
    }
    /**
     * Copies with trimmed content and a fresh image list, so changing this copy's list leaves the
     * source's list alone; a null source leaves these fields at their Java defaults.
     */
    Record(final Record src) {
        super(src);
        if (src == null) return;
        this.content = src.content.trim();
        this.like = src.like;
        this.mood = src.mood;
        this.weather = src.weather;
        this.address = src.address;
        this.images = new ArrayList<>();
        for (int i = 0; i < src.images.size(); i++) {
            if (i >= IMG_MAX) break;
            this.images.add(src.images.get(i));
        }
        this.bg = src.bg;
    }

    @Override
    public Record decode(String obj) {
        // Returns a new instance parsed from the JSON and leaves this one unchanged.
        return new Gson().fromJson(obj, Record.class);
    }

    @Override
    public String encode() {
        return new Gson().toJson(this);
    }

    boolean isEmpty() {
        // Whitespace-only text with no images counts as empty.
        return this.content.trim().isEmpty() && this.images.size() <= 0;
    }

    /**
     * Content is compared untrimmed and images through getImagesJson(), so the same paths in
     * another order differ, while a null list and an empty one match because both give "[]".
     */
    boolean sameWith(final Record another) {
        if (another == null) return false;
        return this.content.equals(another.content)
                && this.like == another.like
                && this.mood == another.mood
                && this.weather == another.weather
                && this.bg == another.bg
                && this.address.equals(another.address)
                && this.getImagesJson().equals(another.getImagesJson());
    }

    boolean liked() {
        return this.like > 0;
    }

    /*
      Image handling
     */
    String getImagesJson() {
        if (this.images == null || this.images.size() <= 0) return "[]";
        return new Gson().toJson(this.images.toArray());
    }
    void setImages(String str) {
        if (str == null) return;
        Gson gson = new Gson();
        String[] urls = gson.fromJson(str, String[].class);
        this.images = new ArrayList<>();
        if (urls == null) return;
        // Extra URLs are dropped: eight in the JSON keep the first six; JSON that parses to null
        // leaves an empty list.
        for (int i = 0; i < urls.length; i++) {
            if (i >= IMG_MAX) break;
            this.images.add(urls[i]);
        }
    }
    void setImages(List<String> list) {
        this.images = new ArrayList<>();
        if (list == null) return;
        // The cap counts source positions, not kept paths: with seven paths where the second is
        // empty, positions 0 to 5 are read and five paths are kept, and the seventh is never
        // reached.
        for (int i = 0; i < list.size(); i++) {
            if (i >= IMG_MAX) break;
            String path = list.get(i);
            if (path == null || path.isEmpty()) continue;
            this.images.add(list.get(i));
        }
    }
    int getImageCount() {
        return this.images == null ? 0 : this.images.size();
    }
    void showFirstImage(ImageView imageView) {
        if (imageView == null) return;
        if (this.images.size() > 0) {
            showImage(imageView, this.images.get(0));
        }
    }
    void showImages(ImageView[] imageViews) {
        if (imageViews == null) return;
        // Pairs images with views by index; images beyond the view count, null views and null
        // paths are skipped.
        for (int i = 0; i < this.images.size(); i++) {
            if (i >= imageViews.length) break;
            ImageView iv = imageViews[i];
            if (iv == null) continue;
            String path = this.images.get(i);
            if (path == null) continue;
            showImage(iv, path);
        }
    }

    String getYear() {
        return getTimeString(this.createdAt, "yyyy");
    }
    String getFullDate() {
        return getTimeString(this.createdAt, "yyyy-MM-dd");
    }
    String getYearMonth() {
        // The month here is unpadded, unlike in getFullDate.
        return getTimeString(this.createdAt, "yyyy-M");
    }
    String getMonth() {
        return getTimeString(this.createdAt, "MMM");
    }
    String getDate() {
        return getTimeString(this.createdAt, "d");
    }
    String getWeekday() {
        return getTimeString(this.createdAt, "EEE");
    }
    String getTime() {
        return getTimeString(this.createdAt, "HH:mm");
    }
    /**
     * Hour of createdAt in 0 to 23, or 0 if the formatted text does not parse.
     */
    int getHourVal() {
        try {
            return Integer.parseInt(getTimeString(this.createdAt, "HH"));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return 0;
        }
    }
    int getMinuteVal() {
        try {
            return Integer.parseInt(getTimeString(this.createdAt, "mm"));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return 0;
        }
    }
    int getLength() {
        return SText.count(this.content.trim());
    }
    /**
     * month is Calendar's zero-based month; the hour, minute and second of the old createdAt are
     * kept, and the result is truncated back to int epoch seconds.
     */
    void setTime(int year, int month, int day) {
        try {
            long epoch = (long)this.createdAt * 1000L;
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(epoch));
            c.set(year, month, day);
            this.createdAt = (int) (c.getTimeInMillis() / 1000L);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }
    /**
     * Keeps the date and seconds of createdAt and replaces only the hour and minute.
     */
    void setTime(int hour, int minute) {
        try {
            long epoch = (long)this.createdAt * 1000L;
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(epoch));
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            this.createdAt = (int) (c.getTimeInMillis() / 1000L);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }
}
