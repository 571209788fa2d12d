/*
 * Body of the products/fetchpmt reply: the payment package name, which save() stores in the
 * settings file.
 */
package com.velsadex.slib.info;

public class SPmtInfo {
    private static final String KEY_PKG = "PMT_INFO_PKG";

    public String pkg = "";

    public void save() {
        SConfigsBase.sSp.edit().putString(KEY_PKG, pkg == null ? "" : pkg).apply();
    }
}
