/*
 * A full-screen pager over a list of pictures (file paths or content URIs), one page each, loaded
 * as SRecord.showImage loads them. Without storage permission a picture that needs it shows the
 * permission placeholder. A tap on a page goes to the EventHandler as EVENT_CLICK with the page.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.platform.SRecord;
import com.velsadex.slib.utils.SFileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The viewer's only child is a ViewPager2 that fills it. init installs a new adapter and onRelease
 * removes it.
 */
public class SPhotoViewer extends FrameLayout {
    private static final String TAG = "SPhotoViewer";

    /**
     * The value is passed as onEvent's type, and arg is the tapped page's index into the list
     * given to init.
     */
    public static final int EVENT_CLICK = 1;

    public interface EventHandler {
        void onEvent(int type, int arg);
    }

    private final ViewPager2 mPager;

    public SPhotoViewer(Context context) {
        this(context, null);
    }

    public SPhotoViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager2(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Rebuilds the pages; called again on every resume.
     */
    public void init(SActivityBase activity, boolean hasStoragePermission, List<String> images,
                     EventHandler eventHandler) {
        // The list is copied, so changes the caller makes to images afterwards don't change the
        // page count. A new adapter replaces all pages, so setCurPos should follow init.
        mPager.setAdapter(new PageAdapter(new ArrayList<>(images), hasStoragePermission, eventHandler));
    }

    public void setCurPos(int index) {
        // false jumps straight to the page without the smooth-scroll animation.
        mPager.setCurrentItem(index, false);
    }

    public void onRelease() {
        // Dropping the adapter removes the pages along with the adapter's references to the list
        // and the event handler.
        mPager.setAdapter(null);
    }

    private static class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> mImages;
        private final boolean mHasStoragePermission;
        private final EventHandler mEventHandler;

        PageAdapter(List<String> images, boolean hasStoragePermission, EventHandler eventHandler) {
            mImages = images;
            mHasStoragePermission = hasStoragePermission;
            mEventHandler = eventHandler;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView iv = new ImageView(parent.getContext());
            iv.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // ViewHolder is abstract, so an empty anonymous subclass wraps the ImageView, which is
            // the whole page.
            return new RecyclerView.ViewHolder(iv) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView iv = (ImageView) holder.itemView;
            String uri = mImages.get(position);
            // Reset on every bind, because a recycled view may still have CENTER from the
            // placeholder.
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // When permission is missing and the picture needs it, no load is tried and the
            // placeholder is drawn unscaled in the middle.
            if (!mHasStoragePermission && SFileManager.needStoragePermission(uri)) {
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageResource(R.drawable.img_pic_permission);
            } else {
                SRecord.showImage(iv, uri);
            }
            // The listener is set again on each bind. The position it captures stays right because
            // this adapter's list never changes after construction.
            iv.setOnClickListener(v -> {
                if (mEventHandler != null) mEventHandler.onEvent(EVENT_CLICK, position);
            });
        }

        @Override
        public int getItemCount() {
            // Fixed when the adapter is built, from the copied list.
            return mImages.size();
        }
    }
}
