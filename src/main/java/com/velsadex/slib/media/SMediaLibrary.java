/*
 * What SMediaLibraryLoader delivers: every media item, newest first as queried, and the same items
 * grouped by folder.
 */
package com.velsadex.slib.media;

import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;

import java.util.ArrayList;
import java.util.List;

public class SMediaLibrary {
    public List<SMediaInfo> mediaInfoList = new ArrayList<>();
    public List<SMediaFolderInfo> mediaFolderList = new ArrayList<>();
}
