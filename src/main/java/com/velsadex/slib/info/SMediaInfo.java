/*
 * One picture or video from the media store, as SMediaLibraryLoader reads it: the content uri,
 * name, folder (relativePath, ending with a separator), mime type, dates and orientation.
 */
package com.velsadex.slib.info;

import android.net.Uri;

public class SMediaInfo {
    public enum Type { IMAGE, VIDEO }

    public final long id;
    public Type type;
    public Uri uri;
    public String name;
    public String relativePath;
    public String mimeType;
    public long dateModified;
    public long dateTaken;
    public int orientation;

    public SMediaInfo(long id) {
        this.id = id;
    }
}
