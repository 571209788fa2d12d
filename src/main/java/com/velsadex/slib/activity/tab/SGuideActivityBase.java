/*
 * Runs a multi-page guide in a ViewPager2, with the subclass giving the page count through
 * onFrameworkCreate and each page through createPage. onCreate sets up the base activity, inflates
 * the layout and sizes the page array, then init wires the header, footer, pager and the skip and
 * next buttons. The inner adapter creates pages lazily and stores each one in mPageFragments, so
 * title, back-key and update calls can reach the current page. mCurPageIndex changes both through
 * nextStep or previousStep and through the pager callback when a swipe settles. Skipping or
 * finishing the last page stores the page count as the guide step id, so needToShow then returns
 * false for that total.
 */
package com.velsadex.slib.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.LabelFormatter;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SIgnoreResumeCheck;
import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextButton;

public abstract class SGuideActivityBase extends SActivityBase implements SIgnoreResumeCheck {
    private static final String TAG = "SGuideActivityBase";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    protected static final float DEF_BUTTON_AREA_HEIGHT_DP = 145.0f;

    /**
     * Intent extra key for the page to open; showPage writes it and parseIntentExtra reads it on
     * every resume.
     */
    private static final String EXTRA_PAGE_NUM = "EXTRA_PAGE_NUM";

    /**
     * These settings are read only after onFrameworkCreate returns, so a subclass sets them there;
     * backgroundRes 0 keeps the layout's own background and a footer height of 0 or less hides the
     * footer.
     */
    protected int backgroundRes = 0;
    protected boolean showHeader = true;
    protected boolean showDefButton = true;
    protected float footerHeightDp = 0.0f;

    private EventHandler mEventHandler;

    private ViewPager2 mViewPager;

    /**
     * Slots stay null until the adapter creates that page; the length is fixed in onCreate and
     * serves as the page count everywhere.
     */
    private SPageFragmentBase[] mPageFragments;

    private int mCurPageIndex = 0;
    /**
     * Page asked for while init is still running, applied at the end of init; -1 means none is
     * pending.
     */
    private int mToSelectPageIndex = -1;
    /**
     * Stays false during init, so selectPage defers its request and pager scroll callbacks are
     * ignored.
     */
    private boolean mUpdateFinished = false;
    private boolean mDoNotScroll = false;

    /**
     * For example, step id 0 with total 3 gives true, and after a three-page guide ends the stored
     * id is 3, so it gives false.
     */
    public static boolean needToShow(int total) {
        return (SConfigsBase.getGuideStepId() < total);
    }
    /**
     * Starts the guide only while it is still unfinished; a null parent does nothing.
     */
    public static void check(SActivityBase parent, Class<?> gaClass, int total) {
        if (!SGuideActivityBase.needToShow(total)) return;
        if (parent != null) parent.startActivityForResult(new Intent(parent, gaClass), null);
    }
    /**
     * Opens the guide at the given page whatever the stored step id is.
     */
    public static void showPage(SActivityBase parent, Class<?> gaClass, int page) {
        if (parent == null) return;

        Intent it = new Intent(parent, gaClass);
        it.putExtra(EXTRA_PAGE_NUM, page);
        parent.startActivityForResult(it, null);
    }

    public SGuideActivityBase() { }

    public void setTitle(SPageFragmentBase fragment, String title) {
        log("setTitle " + title);
        // While mPageFragments is still null (during onFrameworkCreate) any caller may set the
        // title; afterwards only the current page can.
        if (mPageFragments == null || fragment == mPageFragments[mCurPageIndex]) {
            log("setTitle IN " + title);
            TextView tv = findViewById(R.id.slib_atg_tv_title);
            if (tv != null) tv.setText(title);
        }
    }

    public void setSubTitle(SPageFragmentBase fragment, String title) {
        if (mPageFragments == null || fragment == mPageFragments[mCurPageIndex]) {
            TextView tv = findViewById(R.id.slib_atg_tv_sub_title);
            if (tv != null) tv.setText(title);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onFrameworkCreate runs, so a subclass can still change them there.
        fullscreen = true;
        passwordProtectLayResId = R.id.slib_atg_lay_password_protect;
        adNotifyBarResId = R.id.slib_atg_anb_bar;

        log("onCreate");
        // The content view comes first, so a title or subtitle set in onFrameworkCreate finds its view.
        setContentView(R.layout.slib_activity_tab_guide);
        // The returned value becomes the length of mPageFragments and the pager's item count.
        int pageCount = onFrameworkCreate(savedInstanceState);

        overrideOpenTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        View rootView = findViewById(R.id.slib_activity_tab_guide);
        if (backgroundRes != 0) rootView.setBackgroundResource(backgroundRes);
        mPageFragments = new SPageFragmentBase[pageCount];
        mCurPageIndex = 0;
        init();
    }

    public void setEventHandler(EventHandler lis) {
        mEventHandler = lis;
    }

    public abstract int onFrameworkCreate(Bundle savedInstanceState);
    public abstract SPageFragmentBase createPage(int position);

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a page passed in the intent is selected again each time; an
        // intent with extras but no page key selects page 0.
        parseIntentExtra();
    }

    @Override
    public void onDestroy() {
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBackKey) return true;

            // Null until the adapter has created the current page; the key then falls through to
            // the base activity.
            SFragment fragment = mPageFragments[mCurPageIndex];
            boolean needPop = true;
            if (fragment != null) {
                // The current page consumes the back key when it handles it
                needPop = !fragment.onBackPressed();
            }
            if (needPop) {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks the guide as finished without calling onStepOver.
     */
    public void skip() {
        SConfigsBase.setGuideStepId(mPageFragments.length);
        finish();
    }

    /**
     * Out-of-range positions are ignored; a call made before init finishes is only stored and
     * replayed at the end of init.
     */
    public void selectPage(int position) {
        if (mPageFragments == null
                || position < 0
                || position >= mPageFragments.length) return;

        log("selectPage out " + position);
        if (!mUpdateFinished) {
            mToSelectPageIndex = position;
            return;
        }

        mToSelectPageIndex = -1;
        log("selectPage in " + position);
        mDoNotScroll = true;
        // mCurPageIndex follows when the pager callback reports the page at rest.
        mViewPager.setCurrentItem(position);
    }

    /**
     * Unlike selectPage, nothing is deferred during init; the pager is moved at once.
     */
    public void scrollToPage(int position) {
        if (mPageFragments == null || position >= mPageFragments.length) return;

        mDoNotScroll = false;
        mViewPager.setCurrentItem(position);
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    public void updateCurrentPage() {
        SFragment fragment = mPageFragments[mCurPageIndex];
        if (fragment != null) {
            fragment.update();
        }
    }

    /**
     * With 3 pages at index 1 the index becomes 2 and that page is selected; at index 2 onStepOver
     * runs, step id 3 is stored and the activity finishes.
     */
    public void nextStep() {
        if (mCurPageIndex < mPageFragments.length - 1) {
            mCurPageIndex++;
            selectPage(mCurPageIndex);
        }else if (mCurPageIndex == mPageFragments.length - 1) {
            if (mEventHandler != null) mEventHandler.onStepOver();
            SConfigsBase.setGuideStepId(mPageFragments.length);
            finish();
        }
    }

    public void previousStep() {
        if (mCurPageIndex > 0) {
            mCurPageIndex--;
            selectPage(mCurPageIndex);
        }
    }

    public void parseIntentExtra() {
        // No extras at all leaves the current page as it is.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int page = bundle.getInt(EXTRA_PAGE_NUM, 0);
            selectPage(page);
        }
    }

    private void init() {
        log("init");
        mUpdateFinished = false;
        // Defaults the pending selection to the current index, which onCreate has just set to 0,
        // so init ends by selecting it.
        mToSelectPageIndex = mCurPageIndex;

        View layHeader = findViewById(R.id.slib_atg_lay_header);
        if (showHeader) layHeader.setVisibility(View.VISIBLE);
        else layHeader.setVisibility(View.GONE);

        View layFooter = findViewById(R.id.slib_atg_lay_footer);
        if (footerHeightDp > 0) {
            layFooter.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams param = layFooter.getLayoutParams();
            param.height = SScreen.dp2Px(footerHeightDp);
            layFooter.setLayoutParams(param);
        } else {
            layFooter.setVisibility(View.GONE);
        }

        mViewPager = findViewById(R.id.slib_atg_vp_cont);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);
        SGuidePagerAdapter adapter = new SGuidePagerAdapter(this);
        mViewPager.setAdapter(adapter);

        STextButton btSkip = findViewById(R.id.slib_atg_stb_skip);
        STextButton btNext = findViewById(R.id.slib_atg_stb_button);
        if (showDefButton) {
            btSkip.setVisibility(View.VISIBLE);
            btNext.setVisibility(View.VISIBLE);
        } else {
            btSkip.setVisibility(View.GONE);
            btNext.setVisibility(View.GONE);
        }
        btSkip.setOnClickListener(v -> skip());
        btNext.setOnClickListener(v -> nextStep());

        // Set only after pager and buttons exist, so the replayed selection below reaches a ready
        // pager.
        mUpdateFinished = true;
        selectPage(mToSelectPageIndex);
    }

    /**
     * Keeps mCurPageIndex in step with swipes as well as with button steps, and relabels the next
     * button, which reads "start now" on the last page.
     */
    private void onScrolledAtPage(int position) {
        if (mPageFragments == null || position >= mPageFragments.length) return;

        log(LabelFormatter.format("onScrolledAtPage ", position));
        mDoNotScroll = false;
        mCurPageIndex = position;
        TextView tvButton = findViewById(R.id.slib_atg_stb_button);
        tvButton.setText(position == mPageFragments.length - 1 ? getString(R.string.slib_start_now) : getString(R.string.slib_next_step));

        // Lets the page refresh itself each time it settles as current.
        SFragment fragment = mPageFragments[mCurPageIndex];
        if (fragment != null) {
            fragment.update();
        }
    }

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            if (!mUpdateFinished) return;

            // An offset of exactly 0 means the pager rests on position, so frames in the middle of
            // a swipe are skipped.
            if (positionOffset == 0) {
                onScrolledAtPage(position);
            }
        }

        @Override
        public void onPageSelected(int position) {
            log("onPageSelected: " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            log("onPageScrollStateChanged: " + state);
        }
    };

    public class SGuidePagerAdapter extends FragmentStateAdapter {

        public SGuidePagerAdapter(SActivityBase activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position);
            // Each new instance overwrites its slot, so the array points at the latest fragment
            // for that position.
            SPageFragmentBase fragment = createPage(position);
            if (position >= 0 && position < mPageFragments.length) {
                mPageFragments[position] = fragment;
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            return mPageFragments.length;
        }
    }

    /**
     * onStepOver fires only when nextStep leaves the last page, never on skip.
     */
    public interface EventHandler {
        void onStepOver();
    }
}
