/*
 * A timeline row in one of three view types, each paired with a layout by getLayoutResMap().
 * setupView() fills whichever layout was inflated from the attached Record and the caller-set
 * monthDate and yearWeek strings. It null-checks optional views so that one method serves all
 * three layouts, and with no record the record-based views are hidden or left as they are. Taps on
 * the bubble are forwarded to the EventHandler given to setEventHandler().
 */
package com.velsadex.qdiary;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.widget.listview.SListViewItem;

public class RecordItem extends SListViewItem {
    private static final String TAG = "RecordItem";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    static final int ITEM_TYPE_NORMAL = 1;
    static final int ITEM_TYPE_EMPTY = 2;
    static final int ITEM_TYPE_MONTH = 3;

    Record record;
    private EventHandler mEventHandler;
    /**
     * Caller-filled labels shown as given; both start empty.
     */
    String monthDate;
    String yearWeek;

    public RecordItem(int type) {
        monthDate = "";
        yearWeek = "";

        // Any other value, such as 0 or 7, falls back to the normal type.
        if (type == ITEM_TYPE_EMPTY || type == ITEM_TYPE_MONTH)
            ViewType = type;
        else
            ViewType = ITEM_TYPE_NORMAL;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray res = new SparseIntArray();
        res.put(ITEM_TYPE_NORMAL, R.layout.item_record_unit);
        res.put(ITEM_TYPE_EMPTY, R.layout.item_record_empty);
        res.put(ITEM_TYPE_MONTH, R.layout.item_record_month);
        return res;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) return;

        // The date label, year label and top line are used without null checks, so every layout
        // bound here must contain them.
        TextView tvDate = view.findViewById(R.id.item_tv_date_month);
        if (record != null) tvDate.setTypeface(Configs.getDateNumFontType(view.getContext()));
        tvDate.setText(this.monthDate);

        TextView tvYear = view.findViewById(R.id.item_tv_week_year);
        tvYear.setText(this.yearWeek);

        TextView tvContent = view.findViewById(R.id.item_tv_content);
        if (tvContent != null) if (this.record != null) tvContent.setText(this.record.content);

        View bubView = view.findViewById(R.id.item_lay_bub);
        // The handler is read at click time, so a handler set after binding still receives taps.
        if (bubView != null) bubView.setOnClickListener((clicked) -> {
            if (mEventHandler != null) mEventHandler.onClick(this);
        });

        /* display the top line */
        View vTopLine = view.findViewById(R.id.item_node_line_top);
        // The first row hides the connector above its node while keeping its space.
        if (this.position == 0) vTopLine.setVisibility(View.INVISIBLE);
        else vTopLine.setVisibility(View.VISIBLE);

        View likeView = view.findViewById(R.id.item_iv_liked);
        if (likeView != null) {
            // INVISIBLE keeps the icon's space so the row does not shift; the image, weather and
            // mood views use GONE and collapse instead.
            if (this.record != null && this.record.liked()) likeView.setVisibility(View.VISIBLE);
            else likeView.setVisibility(View.INVISIBLE);
        }

        ImageView ivImg = view.findViewById(R.id.item_iv_image);
        if (ivImg != null) {
            if (this.record != null && this.record.images.size() > 0) {
                record.showFirstImage(ivImg);
                ivImg.setVisibility(View.VISIBLE);
            } else {
                ivImg.setVisibility(View.GONE);
            }
        }

        TextView tvTime = view.findViewById(R.id.item_tv_time);
        if (tvTime != null) if (this.record != null) tvTime.setText(this.record.getTime());

        ImageView ivDraft = view.findViewById(R.id.item_iv_draft);
        if (ivDraft != null && this.record != null) {
            // The draft icon shows when Configs holds a buffered record with this record's id.
            if (Configs.hasBufferRecord(this.record.id)) ivDraft.setVisibility(View.VISIBLE);
            else ivDraft.setVisibility(View.GONE);
        }

        ImageView ivWeather = view.findViewById(R.id.item_iv_weather);
        if (ivWeather != null) {
            // A weather or mood code of 0 or below means none is set, so its icon collapses.
            if (this.record != null && this.record.weather > 0) {
                ivWeather.setVisibility(View.VISIBLE);
                Weather.showImage(ivWeather, this.record.weather);
            } else {
                ivWeather.setVisibility(View.GONE);
            }
        }

        ImageView ivMood = view.findViewById(R.id.item_iv_mood);
        if (ivMood != null) {
            if (this.record != null && this.record.mood > 0) {
                ivMood.setVisibility(View.VISIBLE);
                Mood.showImage(ivMood, this.record.mood);
            } else {
                ivMood.setVisibility(View.GONE);
            }
        }

        View ivPosition = view.findViewById(R.id.item_iv_position);
        TextView tvPosition = view.findViewById(R.id.item_tv_position);
        // An empty address hides the pin and clears the text so that nothing from an earlier
        // binding remains.
        if (this.record != null && !this.record.address.isEmpty()) {
            if (ivPosition != null) {
                ivPosition.setVisibility(View.VISIBLE);
            }
            if (tvPosition != null) {
                tvPosition.setText(this.record.address);
            }
        } else {
            if (ivPosition != null) {
                ivPosition.setVisibility(View.INVISIBLE);
            }
            if (tvPosition != null) {
                tvPosition.setText("");
            }
        }
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public interface EventHandler {
        void onClick(RecordItem item);
    }
}
