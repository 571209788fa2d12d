/*
 * Main screen with pages in a ViewPager2, a header (title, top button, left top button) and a tab
 * bar. The subclass describes the pages in onFrameworkCreate and makes them in createPage. Tapping
 * a tab or scrollToPage moves the pager; a page resumes (and so updates) when it becomes current
 * and when the activity resumes. Header clicks and the back key go to the current page first. On
 * start and resume it checks in with the server (account, and server flags at most once per
 * autoQueryStatInterval seconds) and asks for the notification permission when needed. Its start
 * and destroy send the usage report (SQAnalyse).
 */
package com.velsadex.slib.activity.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.platform.SQAnalyse;
import com.velsadex.slib.utils.SDateTime;

public abstract class STabsActivityBase extends SActivityBase {
    private static final String TAG = "STabsActivityBase";

    /**
     * Seconds between server-flag queries; 0 never queries.
     */
    public int autoQueryStatInterval = 0;
    public boolean needNotificationPermission = false;
    public int tabStyle = 0;

    private STabPageInfo[] mPageInfos;
    private int mCurPageIndex = 0;
    private ViewPager2 mViewPager;
    private View.OnClickListener[] mTopListeners;
    private View.OnClickListener[] mTopLeftListeners;
    private int[] mTopLeftResIds;

    protected abstract STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState);

    protected abstract SPageFragmentBase createPage(int position);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_tabs_lay_password_protect;

        mPageInfos = onFrameworkCreate(savedInstanceState);
        mTopListeners = new View.OnClickListener[mPageInfos.length];
        mTopLeftListeners = new View.OnClickListener[mPageInfos.length];
        mTopLeftResIds = new int[mPageInfos.length];
        if (sMainCb != null) {
            sMainCb.onCreate(this);
        }
        SCoreApi.getInstance().enable(SAppInfo.getApiUrlPrefix(this), this);

        setContentView(R.layout.slib_activity_tabs);
        findViewById(R.id.slib_tabs_iv_top).setOnClickListener(v -> {
            if (mTopListeners[mCurPageIndex] != null) mTopListeners[mCurPageIndex].onClick(v);
            else if (getCurrentPage() != null) getCurrentPage().onTopBtnClick();
        });
        findViewById(R.id.slib_tabs_iv_top_left).setOnClickListener(v -> {
            if (mTopLeftListeners[mCurPageIndex] != null) mTopLeftListeners[mCurPageIndex].onClick(v);
            else if (getCurrentPage() != null) getCurrentPage().onTopBtnLeftClick();
        });
        findViewById(R.id.slib_tabs_tv_title).setOnClickListener(v -> {
            if (getCurrentPage() != null) getCurrentPage().onTitleBtnClick();
        });

        ViewGroup bar = findViewById(R.id.slib_tabs_lay_bar);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < mPageInfos.length; i++) {
            View item = inflater.inflate(R.layout.slib_tabs_item, bar, false);
            final int position = i;
            item.setOnClickListener(v -> scrollToPage(position));
            bar.addView(item);
        }

        // Pages register their red dots in init, so the dots are set once a page view is in the
        // window (a posted runnable runs after the view is attached).
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v,
                                              Bundle savedInstanceState) {
                v.post(() -> rdm.update());
            }
        }, false);

        mViewPager = findViewById(R.id.slib_tabs_vp_pages);
        mViewPager.setOffscreenPageLimit(mPageInfos.length);
        mViewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return createPage(position);
            }

            @Override
            public int getItemCount() {
                return mPageInfos.length;
            }
        });
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                SPageFragmentBase page = getPage(position);
                if (page != null) page.onPageScroll(position + positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                mCurPageIndex = position;
                updateHeaderAndBar();
            }
        });
        updateHeaderAndBar();
    }

    /**
     * The page at position, or null while the pager has not created it yet.
     */
    protected SPageFragmentBase getPage(int position) {
        // FragmentStateAdapter tags each page "f" + its item id, which is its position.
        Fragment f = getSupportFragmentManager().findFragmentByTag("f" + position);
        return (f instanceof SPageFragmentBase) ? (SPageFragmentBase) f : null;
    }

    protected SPageFragmentBase getCurrentPage() {
        return getPage(mCurPageIndex);
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    public void scrollToPage(int position) {
        if (mPageInfos == null || position < 0 || position >= mPageInfos.length) return;
        mViewPager.setCurrentItem(position, false);
    }

    public void updateCurrentPage() {
        SPageFragmentBase page = getCurrentPage();
        if (page != null && page.getView() != null) {
            page.update();
        }
    }

    /**
     * Sets the top button (resId) and left top button (leftResId) of page position; 0 hides one.
     * A null listener sends the click to the page's onTopBtnClick / onTopBtnLeftClick.
     */
    public void setTopButton(int position, int resId, int leftResId, View.OnClickListener listener,
                             View.OnClickListener leftListener) {
        if (mPageInfos == null || position < 0 || position >= mPageInfos.length) return;
        mPageInfos[position].pageTopBtnResId = resId;
        mTopLeftResIds[position] = leftResId;
        mTopListeners[position] = listener;
        mTopLeftListeners[position] = leftListener;
        if (position == mCurPageIndex) {
            updateHeaderAndBar();
        }
    }

    private void updateHeaderAndBar() {
        STabPageInfo info = mPageInfos[mCurPageIndex];
        TextView title = findViewById(R.id.slib_tabs_tv_title);
        title.setText(info.tabNameResId == 0 ? "" : getString(info.tabNameResId));
        if (info.titleColorResId != 0) title.setTextColor(ContextCompat.getColor(this, info.titleColorResId));
        setHeaderButton(findViewById(R.id.slib_tabs_iv_top), info.pageTopBtnResId);
        setHeaderButton(findViewById(R.id.slib_tabs_iv_top_left), mTopLeftResIds[mCurPageIndex]);

        ViewGroup bar = findViewById(R.id.slib_tabs_lay_bar);
        for (int i = 0; i < mPageInfos.length && i < bar.getChildCount(); i++) {
            STabPageInfo pi = mPageInfos[i];
            View item = bar.getChildAt(i);
            boolean current = (i == mCurPageIndex);
            ImageView icon = item.findViewById(R.id.slib_tabs_item_iv_icon);
            int iconRes = current ? pi.pageHiIconResId : pi.pageBgIconResId;
            if (iconRes != 0) icon.setImageResource(iconRes);
            TextView name = item.findViewById(R.id.slib_tabs_item_tv_name);
            if (pi.tabNameResId != 0) name.setText(pi.tabNameResId);
            name.setTextColor(ContextCompat.getColor(this, (current && pi.titleColorResId != 0)
                    ? pi.titleColorResId : R.color.slib_tabs_name_normal));
            item.setSelected(current);
        }
    }

    private static void setHeaderButton(ImageView button, int resId) {
        if (resId == 0) {
            button.setVisibility(View.GONE);
        } else {
            button.setImageResource(resId);
            button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SCoreApi.getInstance().accountCheckIn(this, null);
        SQAnalyse.getInstance(this).onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Not on top of a password check.
        if (needNotificationPermission && !resumeFinished()) {
            SNotification.check(this);
        }
        int now = SDateTime.getEpochTime();
        if (autoQueryStatInterval > 0 && now >= SConfigsBase.getLastQueryStatTime() + autoQueryStatInterval) {
            SConfigsBase.setLastQueryStatTime(now);
            SCoreApi.getInstance().queryServerFlags(this, null);
        }
    }

    @Override
    protected void onDestroy() {
        if (sMainCb != null) {
            sMainCb.onDestroy(this);
        }
        SQAnalyse.getInstance(this).onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        SPageFragmentBase page = getCurrentPage();
        if (!disableBackKey && page != null && page.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
