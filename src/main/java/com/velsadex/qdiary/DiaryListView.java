/*
 * Binds diary records to the rows of a list. Each list item carries an ItemData with a record and
 * two preformatted strings, the month-date and the year-week. init registers three row kinds: a
 * default record row filled by itemViewOnUpdate, a month header row filled by
 * monthItemViewOnUpdate, and a tail margin row that needs no data. Both filled row kinds hide the
 * top connector line on the item at position 0. The search mode flag decides what the empty list
 * shows.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.STextView;

public class DiaryListView extends SListView {
    private final static String TAG = "DiaryListView";
    private final static boolean DEBUG = false;

    /**
     * Item type for month header rows; init ties it to the month layout and to
     * monthItemViewOnUpdate.
     */
    static final int ITEM_TYPE_MONTH = 0x01;

    /**
     * Payload stored on each list item and read back with getData; the strings default to empty so
     * rows without dates show blank text.
     */
    public static class ItemData {
        Record rcd;
        String monthDate = "";
        String yearWeek = "";
    }

    /**
     * Set through setSearchMode and read by emptyUIConfig and emptyUiUpdate to pick the empty-list
     * content.
     */
    private boolean mInSearchMode = false;

    public DiaryListView(Context context) {
        this(context, null);
    }

    public DiaryListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiaryListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        setDefaultItemType(R.layout.item_record_unit);
        setTailMarginItemType(R.layout.item_record_tail_margin);
        addItemType(ITEM_TYPE_MONTH, R.layout.item_record_month, this::monthItemViewOnUpdate);
        // Registers the content text view as resizable, passing the five values 11 to 15.
        addResizableFontItem(R.id.item_tv_content, 11, 12, 13, 14, 15);
    }

    @Override
    protected void itemViewOnUpdate(View v, Item item, String cmd) {
        log("itemViewOnUpdate");

        Record rcd = null;
        String monthDate = "";
        String yearWeek = "";
        // Only the item at position 0 counts as the head, so its top line can be hidden while
        // every later row shows it.
        boolean isHeadItem = false;

        if (item != null) {
            isHeadItem = (getPosition(item) == 0);
            ItemData itemData = getData(item);
            if (itemData != null) {
                rcd = itemData.rcd;
                monthDate = itemData.monthDate;
                yearWeek = itemData.yearWeek;
            }
        }

        // A row without a view or without a record is left as it is, because every binding below
        // reads fields of the record.
        if (v == null || rcd == null)
            return;

        STextView date_month_view = v.findViewById(R.id.item_stv_date_month);
        if (date_month_view != null) {
            // The date number typeface is set again on each bind, because the row views get
            // reused.
            date_month_view.setTypeface(Configs.getDateNumFontType(v.getContext()));
            date_month_view.setText(monthDate, 24, 9);
        }

        TextView week_year_view = v.findViewById(R.id.item_tv_week_year);
        if (week_year_view != null)
            week_year_view.setText(yearWeek);

        TextView content_view = v.findViewById(R.id.item_tv_content);
        if (content_view != null)
            content_view.setText(rcd.content);

        View top_line = v.findViewById(R.id.item_node_line_top);
        if (top_line != null) {
            // INVISIBLE rather than GONE keeps the line's space, so the head row lines up with the
            // rows below it.
            if (isHeadItem)
                top_line.setVisibility(INVISIBLE);
            else
                top_line.setVisibility(VISIBLE);
        }

        View liked = v.findViewById(R.id.item_iv_liked);
        if (liked != null) {
            // The liked icon also uses INVISIBLE, so its slot stays reserved when the record is
            // not liked.
            if (rcd.liked())
                liked.setVisibility(VISIBLE);
            else
                liked.setVisibility(INVISIBLE);
        }

        ImageView iv_image = v.findViewById(R.id.item_iv_image);
        if (iv_image != null) {
            // Only the first image of the record is shown. With no images the view is GONE and
            // frees its space.
            if (!rcd.images.isEmpty()) {
                rcd.showFirstImage(iv_image);
                iv_image.setVisibility(VISIBLE);
            } else {
                iv_image.setVisibility(GONE);
            }
        }

        TextView tv_time = v.findViewById(R.id.item_tv_time);
        if (tv_time != null) {
            tv_time.setText(rcd.getClockString());
        }

        ImageView iv_draft = v.findViewById(R.id.item_iv_draft);
        if (iv_draft != null) {
            // The draft icon shows when Configs reports buffered content for this record's id.
            if (Configs.hasBufferRecord(rcd.id))
                iv_draft.setVisibility(VISIBLE);
            else
                iv_draft.setVisibility(GONE);
        }

        ImageView ivWeather = v.findViewById(R.id.item_iv_weather);
        if (ivWeather != null) {
            // A weather value of 0 or less means none is set and hides the icon. Mood below
            // follows the same rule.
            if (rcd.weather > 0) {
                ivWeather.setVisibility(VISIBLE);
                Weather.showImage(ivWeather, rcd.weather);
            } else
                ivWeather.setVisibility(GONE);
        }

        ImageView ivMood = v.findViewById(R.id.item_iv_mood);
        if (ivMood != null) {
            if (rcd.mood > 0) {
                ivMood.setVisibility(VISIBLE);
                Mood.showImage(ivMood, rcd.mood);
            } else
                ivMood.setVisibility(GONE);
        }

        View positionIv = v.findViewById(R.id.item_iv_position);
        TextView position = v.findViewById(R.id.item_tv_position);
        // Both views are looked up and null-checked on their own. An empty address hides the icon
        // and clears the text so a reused row shows no old address.
        if (rcd.address.isEmpty()) {
            if (positionIv != null)
                positionIv.setVisibility(INVISIBLE);
            if (position != null)
                position.setText("");
        } else {
            if (positionIv != null)
                positionIv.setVisibility(VISIBLE);
            if (position != null)
                position.setText(rcd.address);
        }
    }

    @Override
    protected void tailMarginItemViewOnUpdate(View v, Item item) {
        log("tailMarginItemViewOnUpdate");
    }

    /**
     * Fills month header rows the same way as record rows but without a record. It still runs when
     * the item has no ItemData, and then shows empty strings.
     */
    protected void monthItemViewOnUpdate(View v, Item item, String cmd) {
        log("monthItemViewOnUpdate");

        String monthDate = "";
        String yearWeek = "";
        boolean isHeadItem = false;

        if (item != null) {
            isHeadItem = (getPosition(item) == 0);
            ItemData itemData = getData(item);
            if (itemData != null) {
                monthDate = itemData.monthDate;
                yearWeek = itemData.yearWeek;
            }
        }

        if (v == null)
            return;

        STextView date_month_view = v.findViewById(R.id.item_stv_date_month);
        if (date_month_view != null) {
            date_month_view.setText(monthDate, 15, 9);
        }

        TextView week_year_view = v.findViewById(R.id.item_tv_week_year);
        if (week_year_view != null) {
            week_year_view.setText(yearWeek);
        }

        View top_line = v.findViewById(R.id.item_node_line_top);
        if (top_line != null) {
            if (isHeadItem)
                top_line.setVisibility(INVISIBLE);
            else
                top_line.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns null for a null item; otherwise it returns the ItemData stored on the item.
     */
    static ItemData getData(Item item) {
        if (item == null)
            return null;
        return item.getData(ItemData.class);
    }

    @Override
    protected EmptyUIConfig emptyUIConfig() {
        // In search mode the empty view gets no image and no phrase. Otherwise it shows the empty
        // picture and the empty phrase string.
        if (mInSearchMode) {
            return new EmptyUIConfig(0, "");
        } else {
            String phrase = getContext().getString(R.string.empty_phrase);
            return new EmptyUIConfig(R.drawable.img_empty1, phrase);
        }
    }

    @Override
    protected void emptyUiUpdate(View v) {
        if (v != null) {
            // The base update runs first; the search-specific empty text is then shown only in
            // search mode.
            super.emptyUiUpdate(v);
            View tv_empty = v.findViewById(R.id.tv_item_search_empty);
            if (tv_empty != null) {
                if (mInSearchMode)
                    tv_empty.setVisibility(VISIBLE);
                else
                    tv_empty.setVisibility(GONE);
            }
        }
    }

    void setSearchMode(boolean searchMode) {
        mInSearchMode = searchMode;
    }

    /**
     * The body is empty, so every log call does nothing.
     */
    private static void log(String text) {
    }
}
