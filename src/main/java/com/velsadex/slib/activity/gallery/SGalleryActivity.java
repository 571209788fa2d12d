/*
 * Picks pictures from the device's media store (SMediaLibraryLoader, images only) in a grid. The
 * caller passes the most it may pick and the pictures it has (a JSON array of strings), which show
 * as picked. A tap picks or unpicks a picture; OK returns result 1 with the picked strings, in
 * picking order, under EXTRA_RESULT_PATH_LIST. Back returns without a result.
 */
package com.velsadex.slib.activity.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.media.SMediaLibrary;
import com.velsadex.slib.media.SMediaLibraryLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SGalleryActivity extends SActivityBase {
    /**
     * Callers must test for 1, not RESULT_OK: 1 is Activity.RESULT_FIRST_USER, distinct from
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_PICKED = 1;
    public static final String EXTRA_RESULT_PATH_LIST = "EXTRA_RESULT_PATH_LIST";
    private static final String EXTRA_MAX_COUNT = "EXTRA_MAX_COUNT";
    private static final String EXTRA_SELECTED_JSON = "EXTRA_SELECTED_JSON";

    /**
     * Caps new picks in toggle only. Pictures passed in are all kept even beyond it, and then only
     * unpicking works until the count drops below it.
     */
    private int mMaxCount;
    /**
     * Picked URI strings in picking order. OK returns this list, and getView numbers cells by
     * index in it. A passed-in string matches a cell only when it equals that cell's
     * uri.toString().
     */
    private final ArrayList<String> mSelected = new ArrayList<>();
    /**
     * Filled only by the loader callbacks, so the grid stays empty until the first load finishes.
     */
    private final List<SMediaInfo> mMediaList = new ArrayList<>();
    private final GalleryAdapter mAdapter = new GalleryAdapter();

    /**
     * The int after maxCount is not used by this gallery; callers pass 0.
     */
    public static void startActivityForResult(SActivityBase host, int maxCount, int unused,
                                              String selectedJson, SResultCallback cb) {
        Intent i = new Intent(host, SGalleryActivity.class);
        i.putExtra(EXTRA_MAX_COUNT, maxCount);
        i.putExtra(EXTRA_SELECTED_JSON, selectedJson);
        host.startActivityForResult(i, cb);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_gallery);

        // A missing extra allows one pick.
        mMaxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
        // An empty string means no pictures yet.
        String json = getIntent().getStringExtra(EXTRA_SELECTED_JSON);
        if (json != null && !json.isEmpty()) {
            String[] paths = new Gson().fromJson(json, String[].class);
            // The null check covers JSON that parses to null, such as the text "null".
            if (paths != null) mSelected.addAll(Arrays.asList(paths));
        }

        GridView grid = findViewById(R.id.slib_gal_grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(position));

        findViewById(R.id.slib_gal_sib_back).setOnClickListener(v -> finish());
        // The list is returned even when empty, so OK with nothing picked still gives result 1.
        findViewById(R.id.slib_gal_tv_ok).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putStringArrayListExtra(EXTRA_RESULT_PATH_LIST, mSelected);
            setResult(RESULT_PICKED, data);
            finish();
        });
        // Runs before any media loads, so the title first shows the count of passed-in pictures
        // against the maximum.
        updateTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the permission when it is missing; the load starts once it is granted.
        if (SPermissions.hasStoragePermission(this)) {
            // Id 0 reuses the existing loader on later resumes instead of starting a new load. If
            // that loader already has data, onLoadFinished is called again with it.
            LoaderManager.getInstance(this).initLoader(0, null, mLoaderCallbacks);
        }
    }

    private void toggle(int position) {
        // A picture is identified by its URI string, the same key used in mSelected and getView.
        String path = mMediaList.get(position).uri.toString();
        // Example with max 3 and picks [a, b, c]: tapping b removes it and c becomes number 2.
        // Tapping an unpicked d does nothing, since the size is not below 3.
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mSelected.size() < mMaxCount) {
            mSelected.add(path);
        }
        // Every cell is refreshed, because one removal shifts the numbers of all later picks.
        mAdapter.notifyDataSetChanged();
        updateTitle();
    }

    private void updateTitle() {
        TextView tv = findViewById(R.id.slib_gal_tv_title);
        tv.setText(getString(R.string.slib_gallery_title, mSelected.size(), mMaxCount));
    }

    private final LoaderManager.LoaderCallbacks<SMediaLibrary> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<SMediaLibrary>() {
        @NonNull
        @Override
        public Loader<SMediaLibrary> onCreateLoader(int id, Bundle args) {
            return new SMediaLibraryLoader(SGalleryActivity.this, SMediaLibraryLoader.LOAD_IMAGES_ONLY);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<SMediaLibrary> loader, SMediaLibrary data) {
            mMediaList.clear();
            // A null result leaves the grid empty.
            if (data != null) mMediaList.addAll(data.mediaInfoList);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<SMediaLibrary> loader) {
            // Drops the old list so the adapter no longer reads media from a reset loader.
            mMediaList.clear();
            mAdapter.notifyDataSetChanged();
        }
    };

    private class GalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMediaList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMediaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the media record's id, not the position.
            return mMediaList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one and inflates only otherwise.
            View v = convertView != null ? convertView
                    : LayoutInflater.from(SGalleryActivity.this).inflate(R.layout.slib_item_gallery, parent, false);
            SMediaInfo info = mMediaList.get(position);
            ImageView iv = v.findViewById(R.id.slib_gali_iv);
            // Square cells.
            int w = ((GridView) parent).getColumnWidth();
            // The column width is 0 before the grid is laid out. The image then keeps its layout
            // height until a later getView.
            if (w > 0) iv.getLayoutParams().height = w;
            Glide.with(SGalleryActivity.this).load(info.uri).centerCrop().into(iv);
            // A picked picture shows its place in the picking order.
            TextView tv = v.findViewById(R.id.slib_gali_tv_num);
            // indexOf gives -1 for an unpicked picture, which hides the number. A picked one shows
            // index + 1, e.g. the first pick shows 1.
            int index = mSelected.indexOf(info.uri.toString());
            tv.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
            tv.setText(String.valueOf(index + 1));
            return v;
        }
    }
}
