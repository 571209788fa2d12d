/*
 * One local record on the sync screen: its id, a one-line description and a check mark showing
 * whether it is picked. A tap on the row goes to the event handler.
 */
package com.velsadex.slib.platform;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

public class SSyncItem extends SListViewItem {
    private static final String TAG = "SSyncItem";

    static final int ITEM_TYPE_NORMAL = 1;

    private final long mId;
    private String mDesc = "";
    private EventHandler mEventHandler;

    public SSyncItem(long id) {
        mId = id;
        ViewType = ITEM_TYPE_NORMAL;
    }

    public static SparseIntArray getLayoutResMap() {
        SparseIntArray res = new SparseIntArray();
        res.put(ITEM_TYPE_NORMAL, R.layout.slib_item_sync);
        return res;
    }

    @Override
    public long getId() {
        return mId;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) return;
        TextView tvDesc = view.findViewById(R.id.slib_sync_item_tv_desc);
        tvDesc.setText(mDesc);
        ImageView ivSelected = view.findViewById(R.id.slib_sync_item_iv_selected);
        ivSelected.setImageResource(mSelected ? R.drawable.img_sync_selected : R.drawable.img_sync_unselected);
        view.setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onItemLayoutClick(this);
        });
    }
}
