/*
 * Runs a search screen: each non-empty edit of the text field cancels any pending background
 * search, records the new text and submits a task that calls the subclass's search and then
 * refreshes the result list from getItemList. Clearing the field instead cancels any pending
 * search, then searches for the empty string and refreshes the list at once, without a task.
 * Subclasses supply the search itself, the result items and the layout map. The editor's length
 * limit and hint, and the list's initial contents, are applied again on every resume.
 */
package com.velsadex.slib.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.List;

public abstract class SSearchActivityBase extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SSearchActivityBase";

    private STextEditor mSteText;
    private String mHintText = "";
    protected int inputMaxLength = 200;

    private View mClearButton;

    /**
     * Holds at most one pending search task; doSearch cancels the previous one before making a new
     * one.
     */
    private SAsyncTask mSearchTask;
    /**
     * Holds the latest text to search for; the runnable reads it when it runs, not when it is
     * submitted.
     */
    private String mSearchCont;

    private SListView mSlvResult;

    private final Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSearchCont != null) {
                search(mSearchCont);
            }
        }
    };

    public abstract void search(String cont);
    public abstract List<SListViewItem> getItemList();
    public abstract SparseIntArray getLayoutResMap();

    /**
     * Cancelling first means that when a user types several characters in quick succession, only
     * the task for the newest text is kept, and its done callback refreshes the list.
     */
    private void doSearch(String cont) {
        mSearchCont = cont;
        if (mSearchTask != null) {
            mSearchTask.cancel();
            mSearchTask = null;
        }
        mSearchTask = new SAsyncTask(new SAsyncTask.Callback() {
            @Override
            public void done() {
                updateList();
            }
        });
        mSearchTask.submit(mSearchRunnable);
    }

    private void updateList() {
        mSlvResult.setItemList(getItemList());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_sra_lay_password_protect;
        setContentView(R.layout.slib_activity_search);

        mSteText = findViewById(R.id.slib_sra_ste_text_input);
        mSteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text skips the background task: a pending one for earlier text is
                // cancelled, then search("") and the list refresh run at once on the calling thread.
                if (s.length() == 0) {
                    mClearButton.setVisibility(View.INVISIBLE);
                    if (mSearchTask != null) {
                        mSearchTask.cancel();
                        mSearchTask = null;
                    }
                    search("");
                    mSlvResult.setItemList(getItemList());
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                    doSearch(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View buttonBack = findViewById(R.id.slib_sra_sib_back);
        buttonBack.setOnClickListener(l -> finish());

        mClearButton = findViewById(R.id.slib_sra_sib_clear);
        // Setting the text to empty fires onTextChanged, which hides this button and runs the
        // empty-text search.
        mClearButton.setOnClickListener(l -> {
            mSteText.open(this);
            mSteText.setText("");
        });
        mClearButton.setVisibility(View.INVISIBLE);

        mSlvResult = findViewById(R.id.slib_sra_slv_result);
    }

    @Override
    public void onDestroy() {
        if (mSearchTask != null) {
            mSearchTask.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume, so a subclass that changes inputMaxLength before resuming
        // gets the new limit.
        mSteText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputMaxLength)});
        mSteText.setHint(mHintText);

        mSteText.open(this);

        // Rebuilds the list with the current items and layout map on every resume.
        mSlvResult.init(getItemList(), getLayoutResMap());
    }

    public void setHint(String hint) {
        mHintText = hint;
        mSteText.setHint(hint);
    }

    private static void log(String text) {
    }
}
