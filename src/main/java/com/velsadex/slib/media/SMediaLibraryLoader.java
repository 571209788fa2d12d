/*
 * Loads the device's images, videos or both from MediaStore on a background thread, groups them
 * into folders, and returns both lists in an SMediaLibrary. loadInBackground picks the requested
 * media kinds, query chooses the Q-and-later or the legacy column set, and makeFolderList buckets
 * the combined list. The lifecycle methods follow the AsyncTaskLoader pattern: onStartLoading
 * delivers any held result and forces a reload when content changed. A ForceLoadContentObserver
 * registered on both content URIs marks the data stale whenever the media store changes; it is
 * registered at most once and removed on abandon or reset.
 */
package com.velsadex.slib.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SMediaLibraryLoader extends AsyncTaskLoader<SMediaLibrary> {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMediaLibraryLoader";

    /**
     * Public load types are bit flags: images is bit 1, videos is bit 2, and 3 means both.
     */
    public static final int LOAD_IMAGES_ONLY = 1;
    public static final int LOAD_VIDEOS_ONLY = 2;
    public static final int LOAD_IMAGES_AND_VIDEOS = 3;

    /**
     * Internal bits tested in loadInBackground; LOAD_MASK keeps only the two bits that have
     * meaning.
     */
    private static final int LOAD_IMAGES = 1;
    private static final int LOAD_VIDEOS = 2;
    private static final int LOAD_MASK = 3;

    private final Context mContext;
    private int mLoadType;
    private SMediaLibrary mMediaLibrary;
    /**
     * Prevents registering the same observer twice and unregistering when it isn't registered.
     */
    private boolean mObserverRegistered = false;
    private final ForceLoadContentObserver mForceLoadContentObserver = new ForceLoadContentObserver();

    public SMediaLibraryLoader(Context context, int loadType) {
        super(context);
        mContext = context;
        mLoadType = loadType;
    }

    /**
     * Pre-Q query. It reads the file path from the DATA column, derives the folder from that path,
     * and stores DATE_ADDED as the taken date. Rows come newest-modified first. A null cursor
     * gives an empty list, and the cursor is closed even when getColumnIndexOrThrow throws for a
     * missing required column.
     */
    private List<SMediaInfo> _queryLegacy(@NonNull Uri uri, SMediaInfo.Type type) {
        final String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                "Orientation"
        };

        final ArrayList<SMediaInfo> photoList = new ArrayList<>();

        final Cursor cursor = getContext().getContentResolver().query(uri,
                projection,
                null,
                null,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

        if (cursor == null) {
            return photoList;
        }

        try {
            final int columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

            final int columnIndexDisplayName = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);

            final int columnIndexPath = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

            final int columnIndexDateAdded = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED);

            final int columnIndexDateModified = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);

            // Mime type and orientation are optional columns, so they are looked up without
            // throwing.
            final int columnIndexMime = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);

            final int columnIndexOrientation = cursor.getColumnIndex("Orientation");
    
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(columnIndexId);
                SMediaInfo photoData = new SMediaInfo(id);
                photoData.type = type;
                // Each item's content URI is the collection URI with its row id appended.
                photoData.uri = Uri.withAppendedPath(uri, Long.toString(id));
                photoData.name = cursor.getString(columnIndexDisplayName);
                String path = cursor.getString(columnIndexPath);
                photoData.relativePath = SFileManager.getFolderPath(path);
                photoData.mimeType = cursor.getString(columnIndexMime);
                photoData.dateModified = cursor.getLong(columnIndexDateModified);
                photoData.dateTaken = cursor.getLong(columnIndexDateAdded);
                photoData.orientation = cursor.getInt(columnIndexOrientation);
                photoList.add(photoData);
            }
        } finally {
            cursor.close();
        }
        return photoList;
    }

    /**
     * Q-and-later query. It uses RELATIVE_PATH and DATE_TAKEN instead of the file path and the
     * date added, with the same ordering and cursor handling as the legacy query.
     */
    private List<SMediaInfo> _queryQ(@NonNull Uri uri, SMediaInfo.Type type) {
        final String[] projection = new String[] {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.ORIENTATION
        };

        final ArrayList<SMediaInfo> photoList = new ArrayList<>();

        final Cursor cursor = getContext().getContentResolver().query(uri,
                projection,
                null,
                null,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");

        if (cursor == null) {
            return photoList;
        }

        try {
            final int columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);

            final int columnIndexDisplayName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);

            final int columnIndexRelativePath = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);

            final int columnIndexDateTaken = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN);

            final int columnIndexDateModified = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);

            final int columnIndexMime = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

            final int columnIndexOrientation = cursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION);
            String rp;
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(columnIndexId);
                SMediaInfo photoData = new SMediaInfo(id);
                photoData.type = type;
                photoData.uri = Uri.withAppendedPath(uri, Long.toString(id));
                photoData.name = cursor.getString(columnIndexDisplayName);
                rp = cursor.getString(columnIndexRelativePath);
                // Normalizes the folder so it always ends in a separator, which lets folder
                // matching compare paths of the same form. Example: "DCIM/Camera" becomes
                // "DCIM/Camera/", and a null or empty path becomes the separator alone.
                if (rp == null || rp.isEmpty()) {
                    rp = new StringBuilder(File.separator).toString();
                } else {
                    StringBuilder b = new StringBuilder(rp);
                    if (!rp.endsWith(File.separator)) {
                        b.append(File.separator);
                    }
                    rp = b.toString();
                }
                photoData.relativePath = rp;
                photoData.mimeType = cursor.getString(columnIndexMime);
                photoData.dateModified = cursor.getLong(columnIndexDateModified);
                photoData.dateTaken = cursor.getLong(columnIndexDateTaken);
                photoData.orientation = cursor.getInt(columnIndexOrientation);

                photoList.add(photoData);
            }
        } finally {
            cursor.close();
        }
        return photoList;
    }

    /**
     * Groups media into folders in the order they are first seen. Each item joins the first
     * existing folder that fileInFolder accepts; otherwise a new folder is built from that item.
     * Cost grows with items times folders, and a null list gives no folders.
     */
    private List<SMediaFolderInfo> makeFolderList(List<SMediaInfo> photoList) {
        List<SMediaFolderInfo> folderList = new ArrayList<>();
        if (photoList == null) {
            return folderList;
        }

        for (SMediaInfo photoInfo : photoList) {
            SMediaFolderInfo matchedFolder = null;
            for (SMediaFolderInfo folder : folderList) {
                if (SMediaFolderInfo.fileInFolder(mContext, photoInfo.relativePath, folder.path)) {
                    matchedFolder = folder;
                    break;
                }
            }

            if (matchedFolder == null) {
                folderList.add(SMediaFolderInfo.fromMediaInfo(mContext, photoInfo));
            } else {
                matchedFolder.mediaList.add(photoInfo);
            }
        }

        return folderList;
    }

    /**
     * Chooses the column set by release because RELATIVE_PATH and DATE_TAKEN are used only on Q
     * and later.
     */
    private List<SMediaInfo> query(@NonNull Uri uri, SMediaInfo.Type type) {
        List<SMediaInfo> photoList;
        if (SBuild.isQ()) {
            photoList = _queryQ(uri, type);
        } else {
            photoList = _queryLegacy(uri, type);
        }
        return photoList;
    }

    private List<SMediaInfo> queryImages() {
        return query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SMediaInfo.Type.IMAGE);
    }

    private List<SMediaInfo> queryVideos() {
        return query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, SMediaInfo.Type.VIDEO);
    }

    /**
     * notifyForDescendants is true, so changes the media store reports on a single item's URI
     * under either collection mark the loader stale too.
     */
    private void registerContentObserver() {
        if (!mObserverRegistered) {
            final ContentResolver cr = getContext().getContentResolver();
            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mForceLoadContentObserver);
            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mForceLoadContentObserver);
            mObserverRegistered = true;
        }
    }

    private void unregisterContentObserver() {
        if (mObserverRegistered) {
            mObserverRegistered = false;
            getContext().getContentResolver().unregisterContentObserver(mForceLoadContentObserver);
        }
    }

    @Override
    public void onAbandon() {
        // Stops watching for changes but keeps any held result.
        super.onAbandon();
        unregisterContentObserver();
    }

    @Override
    public void onReset() {
        // Cancels work, drops the held library and stops observing, so a later start loads fresh
        // data.
        super.onReset();
        onStopLoading();
        mMediaLibrary = null;
        unregisterContentObserver();
    }

    @Override
    public void onStartLoading() {
        // Hands any held library to the client at once, then reloads if the observer flagged a
        // change or nothing is held yet.
        if (mMediaLibrary != null) {
            deliverResult(mMediaLibrary);
        }

        if (takeContentChanged() || mMediaLibrary == null) {
            forceLoad();
        }

        registerContentObserver();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(SMediaLibrary data) {
        // Drops results after a reset and otherwise keeps them for onStartLoading, so a result
        // that arrives while stopped is handed over at the next start. Clients receive data only
        // while the loader is started.
        if (isReset()) {
            return;
        }

        mMediaLibrary = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Nullable
    @Override
    public SMediaLibrary loadInBackground() {
        // A load type with neither bit set falls back to both kinds. Example: 4 & 3 is 0, so type
        // 4 loads images and videos, while 5 & 3 is 1, so type 5 loads images only.
        if ((mLoadType & LOAD_MASK) == 0) {
            mLoadType = LOAD_IMAGES_AND_VIDEOS;
        }
        // Images come first, newest-modified first, then videos in the same order; the combined
        // list is not re-sorted.
        ArrayList<SMediaInfo> list = new ArrayList<>();
        if ((mLoadType & LOAD_IMAGES) == LOAD_IMAGES) {
            list.addAll(queryImages());
        }
        if ((mLoadType & LOAD_VIDEOS) == LOAD_VIDEOS) {
            list.addAll(queryVideos());
        }

        SMediaLibrary mediaLibrary = new SMediaLibrary();
        mediaLibrary.mediaInfoList = list;
        // Items added to existing folders are the same objects held in mediaInfoList.
        mediaLibrary.mediaFolderList = makeFolderList(list);

        return mediaLibrary;
    }

    /**
     * Debug logging that stays off while DEBUG is false.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
