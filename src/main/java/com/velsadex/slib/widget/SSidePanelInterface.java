/*
 * A panel that slides in from the side and out again. Helper moves a given view horizontally and
 * reports the end of each slide to its SOnEffectPlaying. HideDirection is physical: START leaves
 * to the left, END to the right; the caller mirrors for right-to-left layouts itself.
 */
package com.velsadex.slib.widget;

import android.view.View;

public interface SSidePanelInterface {
    enum HideDirection {
        START,
        END
    }

    void show();

    void hide(HideDirection direction);

    class Helper implements SSidePanelInterface {
        private static final long SLIDE_DURATION_MS = 250;

        private final View mPanel;
        private SOnEffectPlaying mOnEffectPlaying;

        public Helper(View panel) {
            mPanel = panel;
        }

        public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
            mOnEffectPlaying = onEffectPlaying;
        }

        /**
         * Slides back from wherever the panel was hidden.
         */
        @Override
        public void show() {
            slideTo(0);
        }

        /**
         * Before the first layout the panel has no width yet; the screen width then takes it off
         * screen.
         */
        @Override
        public void hide(HideDirection direction) {
            int distance = mPanel.getWidth() > 0 ? mPanel.getWidth()
                    : mPanel.getResources().getDisplayMetrics().widthPixels;
            slideTo(direction == HideDirection.START ? -distance : distance);
        }

        private void slideTo(float x) {
            mPanel.animate().cancel();
            mPanel.animate().translationX(x).setDuration(SLIDE_DURATION_MS).withEndAction(() -> {
                if (mOnEffectPlaying != null) mOnEffectPlaying.finished();
            }).start();
        }
    }
}
