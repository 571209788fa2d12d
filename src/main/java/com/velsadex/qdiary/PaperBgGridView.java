/*
 * Shows the paper style thumbnails in a grid, four items per row as gridNum reports to the base
 * list. Each item holds its style index in ItemData. itemViewOnUpdate draws the thumbnail through
 * PaperBg and marks the selected item with a highlight background.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.list.SListView;

public class PaperBgGridView extends SListView {
    private static final String TAG = "PaperBgGridView";
    private static final boolean DEBUG = false;

    /**
     * Style index for one grid cell, fixed when the item is made.
     */
    public static class ItemData {
        final int bg;

        public ItemData(int bg) {
            this.bg = bg;
        }
    }

    public PaperBgGridView(Context context) {
        this(context, null);
    }

    public PaperBgGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaperBgGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int gridNum() {
        return 4;
    }

    @Override
    protected void init() {
        log("init");
        setDefaultItemType(R.layout.item_paper_bg);
    }

    @Override
    protected void itemViewOnUpdate(View v, Item item, String cmd) {
        log("itemViewOnUpdate");

        if (v == null)
            return;

        // The image is bound only when no command is given, while the highlight below is redone on
        // every update. A selection change therefore refreshes the highlight without reloading the
        // thumbnail.
        if (cmdNone(cmd)) {
            ImageView iv = v.findViewById(R.id.item_iv_image);
            ItemData data = null;
            if (item != null)
                data = getData(item);
            // Style 0, the "no paper" cell, and items without data get an empty image.
            if (data != null && data.bg > 0) {
                PaperBg.showImage(iv, data.bg);
            } else {
                iv.setImageResource(0);
            }
        }

        // A null item counts as not selected and loses its highlight.
        boolean selected = (item != null ? item.isSelected() : false);
        View layout = v.findViewById(R.id.item_lay_item);
        if (layout != null) {
            if (selected) {
                layout.setBackgroundResource(R.drawable.xml_style_bg_sel_bg);
            } else {
                layout.setBackgroundResource(0);
            }
        }

    }

    /**
     * Null-safe lookup of the ItemData stored on an item.
     */
    static ItemData getData(Item item) {
        if (item == null)
            return null;
        return item.getData(ItemData.class);
    }

    private static void log(String text) {
    }
}
