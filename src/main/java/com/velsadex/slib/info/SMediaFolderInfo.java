/*
 * A media folder: its path (the relativePath its items share) and the items in it.
 * fromMediaInfo makes the folder of an item with that item already in mediaList.
 */
package com.velsadex.slib.info;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SMediaFolderInfo {
    public String path;
    public List<SMediaInfo> mediaList = new ArrayList<>();

    public static boolean fileInFolder(Context context, String mediaRelativePath, String folderPath) {
        return mediaRelativePath != null && mediaRelativePath.equals(folderPath);
    }

    public static SMediaFolderInfo fromMediaInfo(Context context, SMediaInfo info) {
        SMediaFolderInfo folder = new SMediaFolderInfo();
        folder.path = info.relativePath;
        folder.mediaList.add(info);
        return folder;
    }
}
