/*
 * A bar that slides down above a body view to filter either by typed text or by a chosen day value
 * (depoch). Child views are wired in setupViews() once the bar has a positive width, and update()
 * swaps between the text editor and the day label. show() and hide() animate the bar's
 * translationY between 0 and minus the bar height, moving the body so it stays exactly one bar
 * height below the bar. mIsShowing and mTargetY are shared with the animation end listeners and
 * with release(). setup() should be called with the body first so both views start in the hidden
 * position, and text edits, clearing, hiding and taps on the day label reach the EventHandler.
 */
package com.velsadex.qdiary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.STextEditor;

import java.util.ArrayList;
import java.util.Collection;

public class SearchBar extends LinearLayout {
    private static final String TAG = "SearchBar";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    /**
     * Bar height in dp: the hidden bar sits at minus this, and the body's offset is always the
     * bar's offset plus this, so the body is at 0 when hidden and at the full height when shown.
     */
    private static final int HEIGHT_IN_DP = 54;

    /**
     * True until setupViews() has run for the first time.
     */
    private boolean mLayoutPending;
    private String mContent;
    /**
     * Selected day value; 0 or below means day mode is off.
     */
    private int mSearchDepoch;
    private EventHandler mEventHandler;

    private View mViewBody;
    private boolean mIsShowing;
    private AnimatorSet mAnimatorSet;
    /**
     * Translation the current animation ends at; end listeners and release() read it when they
     * fire.
     */
    private float mTargetY;

    public SearchBar(Context context) {
        this(context, null);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mContent = null;
        mSearchDepoch = 0;
        inflate(getContext(), R.layout.lay_search_bar, this);

        // If the width is not yet positive, wiring waits for the first layout change that gives
        // one, and mLayoutPending keeps it to a single run.
        int width = this.getWidth();
        if (width > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((view, l, t, r, b, oL, oT, oR, oB) -> {
            if (mLayoutPending) {
                if (getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        SImageButton sibClear = findViewById(R.id.sbr_sib_clear);
        sibClear.setOnClickListener((v) -> {
            clear();
        });
        TextView tvSearch = findViewById(R.id.sbr_tv_search);
        tvSearch.setOnClickListener((v) -> {
            if (mEventHandler != null) mEventHandler.onDepochClick();
        });

        STextEditor steSearch = findViewById(R.id.sbr_ste_search);
        steSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke updates the stored text, notifies the handler and refreshes the
                // clear button.
                mContent = charSequence.toString();
                if (mEventHandler != null) mEventHandler.onContentChanged(mContent);
                update();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        update();
    }

    public void setup(View viewBody) {
        mViewBody = viewBody;
        // Snaps both views to the hidden position with no animation.
        resetTranslation(-SScreen.dpToPx(HEIGHT_IN_DP));
    }

    public boolean isEmpty() {
        // Empty only when there is neither text nor a day value.
        return (mContent == null || mContent.isEmpty()) && mSearchDepoch <= 0;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * Any value switches the display through update() and slides the bar in; a value of 0 or below
     * returns to text mode but still shows the bar.
     */
    public void setSearchDepoch(int depoch) {
        mSearchDepoch = depoch;
        update();
        show();
    }

    public void clear() {
        mContent = null;
        STextEditor steSearch = findViewById(R.id.sbr_ste_search);
        steSearch.setText("");
        mSearchDepoch = 0;
        if (mEventHandler != null) mEventHandler.onContentChanged(mContent);
        hide();
        update();
    }

    /**
     * While a day value is set, only the text is wiped, and the bar stays visible without the
     * handler being notified.
     */
    public void clearTextSearch() {
        mContent = null;
        STextEditor steSearch = findViewById(R.id.sbr_ste_search);
        steSearch.setText("");
        if (mSearchDepoch <= 0) {
            if (mEventHandler != null) mEventHandler.onContentChanged(mContent);
            hide();
            update();
        }
    }

    public void update() {
        int imgRes = R.drawable.img_search;
        STextEditor steSearch = findViewById(R.id.sbr_ste_search);
        TextView tvSearch = findViewById(R.id.sbr_tv_search);
        View sibClear = findViewById(R.id.sbr_sib_clear);
        // Day mode shows the calendar icon, the day label and the clear button; text mode shows
        // the editor, and the clear button only when there is text.
        if (mSearchDepoch > 0) {
            imgRes = R.drawable.img_calendar;
            steSearch.setVisibility(View.GONE);
            tvSearch.setVisibility(View.VISIBLE);
            sibClear.setVisibility(View.VISIBLE);
            tvSearch.setText(Record.getDepochString(mSearchDepoch));
        } else {
            steSearch.setVisibility(View.VISIBLE);
            tvSearch.setVisibility(View.GONE);
            if (mContent == null || mContent.isEmpty())
                sibClear.setVisibility(View.INVISIBLE);
            else
                sibClear.setVisibility(View.VISIBLE);
        }

        ImageView iv = findViewById(R.id.sbr_iv_icon);
        iv.setImageResource(imgRes);
    }

    public void release() {
        // Only snaps back to the hidden position if an animation was ever created. The bar then
        // counts as hidden, and a running show's end listener snaps to the hidden position too.
        if (mAnimatorSet != null) {
            mIsShowing = false;
            mTargetY = -SScreen.dpToPx(HEIGHT_IN_DP);
            resetTranslation(mTargetY);
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    public void show() {
        // Repeat calls while showing do nothing; the flag flips at once, before the animation
        // ends.
        if (mIsShowing) return;
        mIsShowing = true;

        // Cancelling a running set fires its end listener, which snaps to the old mTargetY not yet
        // changed here, so a show that interrupts a hide starts from the hidden position and the
        // handler still gets onHide.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        setVisibility(View.VISIBLE);

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> list = new ArrayList<>();

        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(this);
        animator.setPropertyName("translationY");
        mTargetY = 0;
        // Animates from wherever the bar currently sits, with the body moving to one bar height,
        // over 500 ms.
        animator.setFloatValues(this.getTranslationY(), mTargetY);
        list.add(animator);

        if (mViewBody != null) {
            animator = new ObjectAnimator();
            animator.setTarget(mViewBody);
            animator.setPropertyName("translationY");
            animator.setFloatValues(mViewBody.getTranslationY(), mTargetY + SScreen.dpToPx(HEIGHT_IN_DP));
            list.add(animator);
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(500);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // The final snap lands both views exactly on target after the interpolated frames.
                setVisibility(View.VISIBLE);
                resetTranslation(mTargetY);
            }
        });
        mAnimatorSet.playTogether(list);
        mAnimatorSet.start();
    }

    public void hide() {
        if (!mIsShowing) return;
        closeSoftKeyboard();
        mIsShowing = false;

        // As in show(), cancelling a running show first snaps the bar to the shown position, and
        // then the 350 ms slide runs from there.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> list = new ArrayList<>();

        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(this);
        animator.setPropertyName("translationY");
        mTargetY = -SScreen.dpToPx(HEIGHT_IN_DP);
        animator.setFloatValues(this.getTranslationY(), mTargetY);
        list.add(animator);

        if (mViewBody != null) {
            animator = new ObjectAnimator();
            animator.setTarget(mViewBody);
            animator.setPropertyName("translationY");
            animator.setFloatValues(mViewBody.getTranslationY(), mTargetY + SScreen.dpToPx(HEIGHT_IN_DP));
            list.add(animator);
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(350);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // Once hidden, the bar becomes INVISIBLE and the handler is told through onHide().
                setVisibility(View.INVISIBLE);
                resetTranslation(mTargetY);
                if (mEventHandler != null) mEventHandler.onHide();
            }
        });
        mAnimatorSet.playTogether(list);
        mAnimatorSet.start();
    }

    private void resetTranslation(float targetY) {
        setTranslationY(targetY);
        // Keeps the body one bar height below the bar, so a bar at minus the bar height puts the
        // body at 0.
        if (mViewBody != null)
            mViewBody.setTranslationY(targetY + SScreen.dpToPx(HEIGHT_IN_DP));
    }

    public boolean isShowing() {
        // Reports the requested state, which changes before the slide finishes.
        return mIsShowing;
    }

    public void closeSoftKeyboard() {
        STextEditor.closeSoftKeyboard(findViewById(R.id.sbr_ste_search));
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public interface EventHandler {
        void onHide();
        void onContentChanged(String content);
        void onDepochClick();
    }
}
