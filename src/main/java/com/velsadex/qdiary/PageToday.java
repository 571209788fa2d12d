/*
 * Shows the diary record list with a search bar. The list holds either the records matching the
 * search text or, when the host activity holds a target day, the records for that day.
 * updateList() reads that target, loads items from DataController, has LocalImagesTask check their
 * images, attaches open-on-tap handlers and rebuilds the list view with the matching empty-state
 * UI. The add button, and blank taps on an empty list with no search, start EditActivity for a new
 * record on the current target day. Search text changes rerun updateList, and emptying the text
 * also clears the activity's day target.
 */
package com.velsadex.qdiary;

import android.util.Log;
import android.view.View;

import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class PageToday extends SPageFragmentBase {
    private static final boolean DEBUG = true;
    private static final String TAG = "PageToday";

    private List<SListViewItem> mItemList;
    private DataController mDc;
    private RecordItem mCurRecordItem;
    /**
     * Day the list is filtered to, or 0 for none; it is also passed as the day of a new record.
     */
    private int mTargetDepoch;
    private SearchBar mSearchBar;

    public PageToday() {
        super(R.layout.page_today);
    }

    @Override
    protected void init() {
        log("init");
        final MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;

        mDc = DataController.getInstance(activity);

        findViewById(R.id.sib_today_add).setOnClickListener(v -> addNewRecord());

        mSearchBar = findViewById(R.id.scb_today_search_bar);
        mSearchBar.setup(findViewById(R.id.lay_today_body));
        mSearchBar.setEventHandler(new SearchBar.EventHandler() {
            @Override
            public void onContentChanged(String content) {
                // An emptied search bar drops the day target, so the following updateList takes
                // the text search path.
                if (mSearchBar.isEmpty()) {
                    activity.clrListTargetDepoch();
                }
                updateList();
            }

            @Override
            public void onHide() {
            }

            @Override
            public void onDepochClick() {
                activity.scrollToCalendar();
            }
        });

        findViewById(R.id.lay_today_frame).setOnClickListener(v -> mSearchBar.closeSoftKeyboard());
        findViewById(R.id.tv_today_not_found).setOnClickListener(v -> mSearchBar.closeSoftKeyboard());
    }

    @Override
    public void update() {
        log("update");

        if (mSearchBar != null) {
            mSearchBar.update();
        }

        updateList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRelease() {
        log("onRelease");
        mSearchBar.release();
        super.onRelease();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onTopBtnClick() {
        if (mSearchBar.isShowing()) {
            mSearchBar.hide();
        } else {
            mSearchBar.show();
        }
    }

    @Override
    public void onPageScroll(final float pos) {
        if (mSearchBar.isShowing()) {
            mSearchBar.closeSoftKeyboard();
        }
    }

    private void updateList() {
        final MainActivity activity = (MainActivity) getHost();

        // Reset before the host check, so a detached page leaves no old target for addNewRecord.
        mTargetDepoch = 0;
        if (activity == null) return;

        mTargetDepoch = activity.getListTargetDepoch();

        if (mDc == null) {
            mItemList = new ArrayList<>();
        } else {
            // A positive day target wins over the search text and is also written into the search
            // bar.
            if (mTargetDepoch > 0) {
                mSearchBar.setSearchDepoch(mTargetDepoch);
                 mItemList = mDc.getRecords(mTargetDepoch);
            } else {
                mItemList = mDc.getRecords(mSearchBar.getContent());
            }
            LocalImagesTask.getInstance(activity).check(mItemList);
            setupEventHandler();
        }

        SListView lv = findViewById(R.id.slv_today_list);
        int showImageRes = 0;
        // With an active search the highlighted search icon shows and there is no placeholder. If
        // records are present the plain icon shows, and with neither the empty placeholder shows
        // with icon 0.
        if (!mSearchBar.isEmpty()) {
            showImageRes = R.drawable.img_search_h;
            lv.setEmptyUi(0, "", 0, 0);
        } else if (mItemList.size() > 0) {
            showImageRes = R.drawable.img_search_d;
            lv.setEmptyUi(0, "", 0, 0);
        } else {
            lv.setEmptyUi(R.drawable.img_empty1, getString(R.string.empty_phrase), 0, 0);
        }

        View tv = findViewById(R.id.tv_today_not_found);
        // "Not found" is visible only when a search is active and matches nothing.
        if (mItemList.size() > 0 || mSearchBar.isEmpty()) {
            tv.setVisibility(View.INVISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }

        activity.updateSearchButton(showImageRes);

        lv.addResizableFontItem(R.id.item_tv_content, 12, 14, 15);
        lv.init(mItemList, RecordItem.getLayoutResMap());
        lv.setOnBlankClickListener(v -> {
            // A blank tap adds a record only when the list is empty and no search is active;
            // otherwise it just hides the keyboard.
            if (mItemList.size() > 0 || !mSearchBar.isEmpty()) {
                mSearchBar.closeSoftKeyboard();
            } else {
                addNewRecord();
            }
        });
    }

    private void setupEventHandler() {
        final MainActivity activity = (MainActivity) getHost();

        for (SListViewItem i: mItemList) {
            RecordItem ri = (RecordItem) i;
            ri.setEventHandler(item -> {
                // Items without a record are ignored. Otherwise the tapped item is kept in
                // mCurRecordItem and its record id opens ViewActivity.
                if (item.record == null) return;

                mCurRecordItem = item;
                ViewActivity.startActivityForResult(activity, item.record.id);
            });
        }
    }

    private void addNewRecord() {
        final MainActivity activity = (MainActivity) getHost();

        // The text search is cleared before the editor opens, while the day target is kept and
        // passed as the new record's day.
        mSearchBar.clearTextSearch();

        EditActivity.startActivityForResult(activity, -1, mTargetDepoch, null);
    }

    private static void log(String msg) {
        Log.i(TAG, msg);
    }
}
