/*
 * Describes one page of STabsActivityBase: its tab icons (normal and highlighted), tab name,
 * title colour and top button drawable (0 hides the button).
 */
package com.velsadex.slib.activity.tab;

public class STabPageInfo {
    public int pageBgIconResId;
    public int pageHiIconResId;
    public int tabNameResId;
    public int titleColorResId;
    public int pageTopBtnResId;
}
