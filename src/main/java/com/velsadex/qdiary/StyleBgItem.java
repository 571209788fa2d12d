/*
 * One row of the style picker. It holds a background index and a selected flag. When the list
 * binds its view, it shows the thumbnail, draws a highlight behind it if selected, and forwards
 * clicks to its handler.
 */
package com.velsadex.qdiary;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.widget.listview.SListViewItem;

public class StyleBgItem extends SListViewItem {
    private static final String TAG = "StyleBgItem";
    private static final boolean DEBUG = false;

    /**
     * This is the only view type; getLayoutResMap maps it to the row layout the list inflates.
     */
    private static final int ITEM_TYPE_NORMAL = 1;

    public StyleBgItem() {
        ViewType = ITEM_TYPE_NORMAL;
    }

    static SparseIntArray getLayoutResMap(){
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_NORMAL, R.layout.item_style_bg);
        return map;
    }

    int bg;
    boolean selected = false;

    @Override
    protected void setupView(View view) {
        if (view == null) {
            return;
        }

        // The listener is set again on each bind, so a click reports whichever item the view was
        // last bound to.
        View lay = view.findViewById(R.id.item_lay_item);
        lay.setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onClick(StyleBgItem.this);
            }
        });
        ImageView iv = view.findViewById(R.id.item_iv_image);
        // A bg of 0 means no background, so the thumbnail is cleared and the row stays blank.
        if (bg > 0) {
            StyleBg.showImage(iv, bg);
        } else {
            iv.setImageResource(0);
        }

        if (selected) {
            lay.setBackgroundResource(R.drawable.xml_style_bg_sel_bg);
        } else {
            lay.setBackgroundResource(0);
        }
    }

    /**
     * Only changes the flag. It shows once the list redraws, which the dialog triggers with
     * notifyDataChanged().
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private EventHandler mEventHandler;

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public interface EventHandler {
        void onClick(StyleBgItem item);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
