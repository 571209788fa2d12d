/*
 * A vertical list of SListViewItems over a RecyclerView. init takes the items and a map from view
 * type to row layout; each row is inflated by its item's ViewType, and the item binds it in
 * setupView with its position set. An optional empty UI (picture and phrase) shows while the list
 * has no rows, and taps on the area no row covers go to the blank-click listener. Registered text
 * views get the size for the current font level on every bind.
 */
package com.velsadex.slib.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.R;
import com.velsadex.slib.platform.SFont;

import java.util.ArrayList;
import java.util.List;

public class SListView extends FrameLayout {
    private static final String TAG = "SListView";

    private final RecyclerView mRecyclerView;
    private final View mLayEmpty;
    private final ImageView mIvEmpty;
    private final TextView mTvEmpty;
    private final Adapter mAdapter = new Adapter();

    private List<SListViewItem> mItems = new ArrayList<>();
    private SparseIntArray mLayoutResMap = new SparseIntArray();
    private final SparseArray<int[]> mFontSizes = new SparseArray<>();
    private boolean mHasEmptyUi;
    private View.OnClickListener mOnBlankClickListener;

    public SListView(Context context) {
        this(context, null);
    }

    public SListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.slib_list_view, this, true);
        mRecyclerView = findViewById(R.id.slib_lv_rv_list);
        mLayEmpty = findViewById(R.id.slib_lv_lay_empty);
        mIvEmpty = findViewById(R.id.slib_lv_iv_empty);
        mTvEmpty = findViewById(R.id.slib_lv_tv_empty);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(mAdapter);

        final GestureDetector detector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (mRecyclerView.findChildViewUnder(e.getX(), e.getY()) == null) {
                            blankClicked();
                        }
                        return false;
                    }
                });
        mRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                detector.onTouchEvent(e);
                return false;
            }
        });
        mLayEmpty.setOnClickListener(v -> blankClicked());
    }

    /**
     * Replaces the rows with items, each drawn from layoutResMap.get(item.ViewType).
     */
    public void init(List<SListViewItem> items, SparseIntArray layoutResMap) {
        mLayoutResMap = layoutResMap;
        setItemList(items);
    }

    public void setItemList(List<SListViewItem> items) {
        mItems = items;
        notifyDataChanged();
    }

    public List<SListViewItem> getItemList() {
        return mItems;
    }

    public void notifyDataChanged() {
        mAdapter.notifyDataSetChanged();
        updateEmptyUi();
    }

    public void notifyDataChanged(int position) {
        mAdapter.notifyItemChanged(position);
    }

    /**
     * Shows imgRes and text while the list has no rows; 0 and "" show nothing. The last two values
     * are the phrase's colour and size in sp, 0 keeping those of the layout.
     */
    public void setEmptyUi(int imgRes, String text, int textColor, int textSizeSp) {
        mIvEmpty.setImageResource(imgRes);
        mTvEmpty.setText(text);
        if (textColor != 0) mTvEmpty.setTextColor(textColor);
        if (textSizeSp > 0) mTvEmpty.setTextSize(textSizeSp);
        mHasEmptyUi = imgRes != 0 || (text != null && !text.isEmpty());
        updateEmptyUi();
    }

    /**
     * The text view viewId of each row gets sizesSp spread over the font levels: with three sizes,
     * levels 0, 2 and 4 take the first, second and third. An id keeps its first registration.
     */
    public void addResizableFontItem(int viewId, int... sizesSp) {
        if (sizesSp.length == 0 || mFontSizes.get(viewId) != null) return;
        mFontSizes.put(viewId, sizesSp);
    }

    public void setOnBlankClickListener(View.OnClickListener l) {
        mOnBlankClickListener = l;
    }

    private void blankClicked() {
        if (mOnBlankClickListener != null) mOnBlankClickListener.onClick(this);
    }

    private void updateEmptyUi() {
        mLayEmpty.setVisibility(mHasEmptyUi && mItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void applyFontSizes(View row) {
        int level = SFont.getLevel();
        for (int i = 0; i < mFontSizes.size(); i++) {
            View v = row.findViewById(mFontSizes.keyAt(i));
            if (!(v instanceof TextView)) continue;
            int[] sizes = mFontSizes.valueAt(i);
            ((TextView) v).setTextSize(sizes[level * (sizes.length - 1) / 4]);
        }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).ViewType;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(mLayoutResMap.get(viewType), parent, false);
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SListViewItem item = mItems.get(position);
            item.position = position;
            item.setupView(holder.itemView);
            applyFontSizes(holder.itemView);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
