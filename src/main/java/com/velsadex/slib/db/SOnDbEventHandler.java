/*
 * Receives a database's creation and upgrade from SDbSQLiteHelper, with the owning SDbQuery to
 * build the schema through.
 */
package com.velsadex.slib.db;

public interface SOnDbEventHandler {
    void onCreate(SDbQuery sDbQuery);

    void onUpgrade(SDbQuery sDbQuery, int oldVer, int newVer);
}
