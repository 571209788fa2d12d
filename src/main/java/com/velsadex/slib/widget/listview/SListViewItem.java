/*
 * One row of an SListView. ViewType picks the row layout from the list's layout map, position is
 * the row index the list sets before it calls setupView on the inflated (or reused) row view.
 */
package com.velsadex.slib.widget.listview;

import android.view.View;

public abstract class SListViewItem {
    protected int ViewType;
    public int position;
    protected boolean mSelected;

    /**
     * Binds the row view. Called again for the same item when the list redraws.
     */
    protected abstract void setupView(View view);

    /**
     * Rows without an id of their own are told apart by their position.
     */
    public long getId() {
        return position;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public interface EventHandler {
        void onItemLayoutClick(SListViewItem item);
    }
}
