/*
 * Fragment base for pages: inflates the layout given to the constructor, calls init() once the
 * view exists, update() each time the page resumes (ViewPager2 resumes only the current page, so
 * this is when it becomes current and when the activity resumes) and onRelease() when the view is
 * destroyed. onBackPressed() lets the host offer the back key to the page first.
 */
package com.velsadex.slib.core;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class SFragment extends Fragment {

    public SFragment(int layoutResId) {
        super(layoutResId);
    }

    protected void init() {
    }

    public void update() {
    }

    public void onRelease() {
    }

    /**
     * Returns true when the page consumed the back key.
     */
    public boolean onBackPressed() {
        return false;
    }

    public <T extends View> T findViewById(int id) {
        View root = getView();
        return (root == null) ? null : root.findViewById(id);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onDestroyView() {
        onRelease();
        super.onDestroyView();
    }
}
