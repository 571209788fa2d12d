/*
 * Keeps two databases per instance, both opened through SDbQuery. The first is a fixed library
 * database holding daily "today" items, per-user sync epochs and a map from public image names to
 * local ones. The second is an optional app database that the subclass describes through
 * getDbInfo. initDb opens both and must run before any other data method. The handler built in
 * getDbQuery creates tables from a DbInfo when the database is first made, and applies per-version
 * change lists on upgrade. Every read and write to the library database locks this instance. The
 * image map can be exported and imported as comma-separated lines; encodeVal and decodeVal let
 * values that hold commas, newlines or backslashes survive the round trip.
 */
package com.velsadex.slib.platform;

import android.content.Context;

import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.db.SOnDbEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SDCBase {
    private static final String TAG = "SDCBase";
    private static final boolean DEBUG = false;

    private static void log(String msg) {}

    /******
     * Core
     ******/
    public static String decodeVal(String s) {
        // Reverses encodeVal, turning the markers back in an order that keeps an escaped backslash
        // from being read as part of a marker. Example: encodeVal turns backslash-M into two
        // backslashes and M. Here the first replace hides the two backslashes as a carriage
        // return, so they are not read as a marker, and the last replace turns it back into one
        // backslash, giving backslash-M again. Null passes through.
        if (s != null) {
            // A carriage return temporarily stands for an escaped backslash; replace pairs them
            // from the left, as encodeVal wrote them, so one left alone starts a marker.
            s = s.replace("\\\\","\r");
            s = s.replace("\\M", ",");
            s = s.replace("\\N", "\n");
            // Restoring the backslashes must come last; done earlier, an escaped backslash
            // followed by M or N would be read as a marker.
            s = s.replace("\r", "\\");
        }
        return s;
    }

    /**
     * Escapes a value so it holds no raw comma or newline. Backslashes are doubled first so the
     * markers added after them are not escaped again. Then a comma becomes backslash-M and a
     * newline becomes backslash-N, so a,b becomes a\Mb. Null passes through.
     */
    public static String encodeVal(String s) {
        if (s != null) {
            // Carriage returns are dropped because decodeVal uses them as a placeholder; a value
            // that kept one would decode wrongly.
            s = s.replace("\r", "");
            s = s.replace("\\", "\\\\");
            s = s.replace(",", "\\M");
            s = s.replace("\n", "\\N");
        }
        return s;
    }

    /*************
     * db interface
     *************/
    public abstract DbInfo getDbInfo();

    /**
     * Describes one database: the name and version passed to SDbQuery, and the full table and
     * index lists used when it is created. It also holds per-version change lists used on upgrade,
     * where element i holds the changes applied when the old version is i+1 or lower.
     */
    public static class DbInfo {
        String name;
        int ver;
        TableEntry[] tables;
        IndexEntry[] indexes;
        TableEntry[][] updateTables;
        IndexEntry[][] updateIndexes;

        public DbInfo(String n, int v, TableEntry[] t, IndexEntry[] i, TableEntry[][] uT, IndexEntry[][] uI) {
            name = n;
            ver = v;
            tables = t;
            indexes = i;
            updateTables = uT;
            updateIndexes = uI;
        }
    }

    /**
     * One table definition or one upgrade step, with csv as a column-definition fragment. flag
     * picks the upgrade action: "!" creates the table, "+" adds a column, and anything else alters
     * a column; it is "+" unless given. When columns and valuesFunc are both set, they seed rows
     * on creation.
     */
    public static class TableEntry {
        String name;
        String csv;
        TableData valuesFunc;
        String columns;
        String flag;

        public TableEntry(String n, String sql) {
            name = n;
            csv = sql;
            flag = "+";
            columns = null;
            valuesFunc = null;
        }

        public TableEntry(String n, String sql, String mark) {
            name = n;
            csv = sql;
            flag = mark;
            columns = null;
            valuesFunc = null;
        }

        public TableEntry(String n, String sql, String cols, TableData vF) {
            name = n;
            csv = sql;
            flag = "+";
            columns = cols;
            valuesFunc = vF;
        }

        public TableEntry(String n, String sql, String mark, String cols, TableData vF) {
            name = n;
            csv = sql;
            flag = mark;
            columns = cols;
            valuesFunc = vF;
        }
    }

    /**
     * Supplies seed data for a table when it is created; a null or empty result seeds nothing.
     */
    public interface TableData {
        String getTableData(String name);
    }

    public static class IndexEntry {
        String name;
        String table;
        String csv;

        public IndexEntry(String n, String t, String sql) {
            name = n;
            table = t;
            csv = sql;
        }
    }

    private static final String SLIB_TBL_TODAY = "slib_today";
    private static final String SLIB_TBL_SYNC = "slib_sync";
    private static final String SLIB_TBL_LOCALIMG = "slib_localimg";

    /**
     * The library database at version 2. Its single upgrade list runs only when upgrading from
     * version 1 or earlier; it alters the three color columns of slib_today and creates
     * slib_localimg.
     */
    private final DbInfo SLIB_DB_INFO = new DbInfo("com.velsadex.slib", 2,
            new TableEntry[] {
                    new TableEntry(SLIB_TBL_TODAY, "id int(11) PRIMARY KEY NOT NULL, depoch int(11) NOT NULL DEFAULT 0, uri_bg varchar(255) NOT NULL, uri_clip varchar(255) NOT NULL, motto text NOT NULL, bg_color varchar(18) NULL, font_color varchar(18) NULL, font_size_dp int(8) NOT NULL, mask_color varchar(18) NULL, like_num int(11) NOT NULL, liked boolean NOT NULL, created_at int(11) NOT NULL,updated_at int(11) NOT NULL"),
                    new TableEntry(SLIB_TBL_SYNC, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, usr_id int(11) NOT NULL, epoch int(11) NOT NULL"),
                    new TableEntry(SLIB_TBL_LOCALIMG, "pub varchar(255) PRIMARY KEY NOT NULL, loc varchar(30) NOT NULL"),
            },
            new IndexEntry[] {
            },
            new TableEntry[][] {
                    new TableEntry[] {
                            new TableEntry(SLIB_TBL_TODAY, "bg_color varchar(18) NULL", "="),
                            new TableEntry(SLIB_TBL_TODAY, "font_color varchar(18) NULL", "="),
                            new TableEntry(SLIB_TBL_TODAY, "mask_color varchar(18) NULL", "="),
                            new TableEntry(SLIB_TBL_LOCALIMG, "pub varchar(255) PRIMARY KEY NOT NULL, loc varchar(30) NOT NULL", "!"),
                    },
            },
            new IndexEntry[][] {
            }
    );

    /**
     * Set by initDb from the subclass's DbInfo; it stays null when getDbInfo returns null or
     * initDb has not run.
     */
    protected SDbQuery mDb;
    /**
     * Every data method below dereferences this, so initDb must first have been called with a
     * non-null context.
     */
    private SDbQuery mDbSlib;

    /**
     * With a null context neither database is opened, and both fields keep their previous values.
     */
    public void initDb(final Context context) {
        if (context == null) {
            return;
        }
        mDbSlib = getDbQuery(context, SLIB_DB_INFO);
        DbInfo dbInfo = getDbInfo();
        if (dbInfo != null) {
            mDb = getDbQuery(context, dbInfo);
        }
    }

    private SDbQuery getDbQuery(final Context context, final DbInfo dbInfo) {
        // The handler closes over dbInfo, so the same DbInfo drives both the creation of this
        // database and every later upgrade.
        return new SDbQuery(context, dbInfo.name, dbInfo.ver, new SOnDbEventHandler() {
            @Override
            public void onCreate(SDbQuery sDbQuery) {
                if (dbInfo.tables != null) {
                    for (TableEntry te : dbInfo.tables) {
                        if (te != null) {
                            sDbQuery.createTable(te.name, te.csv);
                            // Seed rows are loaded right after their table is created, and only
                            // when the entry has both a column list and a data source.
                            if ((te.columns != null && !te.columns.isEmpty()) && te.valuesFunc != null) {
                                String content = te.valuesFunc.getTableData(te.name);
                                if (content != null && !content.isEmpty()) {
                                    sDbQuery.initialData(te.name, te.columns, content);
                                }
                            }
                        }
                    }
                }
                if (dbInfo.indexes != null) {
                    for (IndexEntry ie : dbInfo.indexes) {
                        if (ie != null) {
                            sDbQuery.createIndex(ie.name, ie.table, ie.csv);
                        }
                    }
                }
            }

            @Override
            public void onUpgrade(SDbQuery sDbQuery, int oldVer, int newVer) {
                log("onUpgrade " + oldVer + " => " + newVer);
                if (dbInfo.updateTables != null) {
                    log("dbInfo.updateTables " + dbInfo.updateTables.length);
                    // Every list from index oldVer-1 onward is applied in order. Example: with two
                    // lists, an upgrade from 1 runs lists 0 and 1, while an upgrade from 2 runs
                    // only list 1.
                    for (int i = 0; i < dbInfo.updateTables.length; i++) {
                        TableEntry[] tables = dbInfo.updateTables[i];
                        if (tables != null) {
                            log("dbInfo.updateTables [" + i + "] " + tables.length);
                            if (oldVer <= (i + 1)) {
                                log("dbInfo.updateTables IN [" + i + "] " + oldVer);
                                for (TableEntry te : tables) {
                                    if (te != null) {
                                        // Every constructor sets flag, so the "=" entries in
                                        // SLIB_DB_INFO fall through to alterTableColumn.
                                        if (te.flag.equals("!")) {
                                            sDbQuery.createTable(te.name, te.csv);
                                        } else if (te.flag.equals("+")) {
                                            sDbQuery.addTableColumn(te.name, te.csv);
                                        } else {
                                            sDbQuery.alterTableColumn(te.name, te.csv);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (dbInfo.updateIndexes != null) {
                    for (int i = 0; i < dbInfo.updateIndexes.length; i++) {
                        IndexEntry[] indexes = dbInfo.updateIndexes[i];
                        if (indexes != null) {
                            // Index lists follow the same version rule as the table lists above.
                            if (oldVer <= (i + 1)) {
                                for (IndexEntry ie : indexes) {
                                    if (ie != null) {
                                        sDbQuery.createIndex(ie.name, ie.table, ie.csv);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Never returns null: a null map, a null key or a missing value all give an empty string,
     * which the parsing callers depend on.
     */
    public String mapGet(HashMap<String, String> m, String k) {
        String ret = "";
        if (m != null && k != null) {
            String s = m.get(k);
            if (s != null) {
                ret = s;
            }
        }
        return ret;
    }

    /**
     * Converts one row into an SToday. A missing or non-numeric integer column makes
     * Integer.parseInt throw, so a null or incomplete row yields null rather than a partly filled
     * item. liked is true only for the text "true", in any case.
     */
    private SToday makeToday(Context context, HashMap<String, String> info) {
        SToday item = null;
        try {
            item = new SToday(context);
            item.id = Integer.parseInt(mapGet(info, "id"));
            item.depoch = Integer.parseInt(mapGet(info, "depoch"));
            item.uriBg = mapGet(info, "uri_bg");
            item.uriClip = mapGet(info, "uri_clip");
            item.motto = mapGet(info, "motto");
            item.bgColor = mapGet(info, "bg_color");
            item.fontColor = mapGet(info, "font_color");
            item.fontSizeDp = Integer.parseInt(mapGet(info, "font_size_dp"));
            item.maskColor = mapGet(info, "mask_color");
            item.likeNum = Integer.parseInt(mapGet(info, "like_num"));
            item.liked = Boolean.parseBoolean(mapGet(info, "liked"));
            item.createdAt = Integer.parseInt(mapGet(info, "created_at"));
            item.updatedAt = Integer.parseInt(mapGet(info, "updated_at"));
        } catch (Exception e) {
            log("Exception:" + e);
            item = null;
        }
        return item;
    }

    /**
     * Rows that fail to convert are dropped, so the result can be shorter than the query result.
     */
    private List<SToday> makeItemList(Context context, List<HashMap<String, String>> items) {
        List<SToday> todayList = new ArrayList<>();
        SToday item;
        for (int i = 0; i < items.size(); i++) {
            item = makeToday(context, items.get(i));
            if (item != null) {
                todayList.add(item);
            }
        }
        return todayList;
    }

    /**
     * Returns the first row whose depoch equals the argument, or null when none matches, because
     * makeToday rejects the missing row.
     */
    public SToday getToday(Context context, int depoch) {
        HashMap<String, String> items;
        synchronized(SDCBase.this) {
            items = mDbSlib.table(SLIB_TBL_TODAY).where("depoch", "=", "" + depoch).first();
        }
        return makeToday(context, items);
    }

    /**
     * The range is half-open: depochStart is included and depochEnd excluded, and the newest comes
     * first. Example: 10 to 13 returns the rows for 12, 11 and 10.
     */
    public List<SToday> getTodayList(Context context, int depochStart, int depochEnd) {
        List<HashMap<String, String>> items;
        synchronized(SDCBase.this) {
            items = mDbSlib.table(SLIB_TBL_TODAY)
                    .where("depoch", ">=", "" + depochStart)
                    .where("depoch", "<", "" + depochEnd)
                    .orderBy("depoch", "desc").get();
        }

        return makeItemList(context, items);
    }

    /**
     * Writes only the like count and liked flag of the row matching item.id; other columns stay as
     * stored.
     */
    public void todayLike(SToday item) {
        if (item == null) {
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("like_num", "" + item.likeNum);
        data.put("liked", "" + item.liked);
        synchronized(SDCBase.this) {
            mDbSlib.table(SLIB_TBL_TODAY).where("id", "=", "" + item.id).update(data);
        }
    }

    /**
     * Inserts every column, then replaces item.id with the value returned by insert when that
     * parses as an integer; otherwise item.id is left as given.
     */
    public void addRecord(SToday item) {
        if (item == null) {
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("id", "" + item.id);
        data.put("depoch", "" + item.depoch);
        data.put("uri_bg", item.uriBg);
        data.put("uri_clip", item.uriClip);
        data.put("motto", item.motto);
        data.put("bg_color", item.bgColor);
        data.put("font_color", item.fontColor);
        data.put("font_size_dp", "" + item.fontSizeDp);
        data.put("mask_color", item.maskColor);
        data.put("like_num", "" + item.likeNum);
        data.put("liked", "" + item.liked);
        data.put("created_at", "" + item.createdAt);
        data.put("updated_at", "" + item.updatedAt);
        String strId;
        synchronized(SDCBase.this) {
            strId = mDbSlib.table(SLIB_TBL_TODAY).insert(data);
        }
        log("strId " + strId);
        log(strId);
        try {
            item.id = Integer.parseInt(strId);
        } catch (Exception e) {
            log("Exception:" + e);
        }
    }

    /**
     * Returns 0 for a non-positive key, a missing row or a stored value that is not an integer, so
     * 0 means no recorded sync.
     */
    public int syncGetLastEpoch(long keyId) {
        int epoch = 0;
        if (keyId <= 0) {
            return 0;
        }
        String sEpoch;
        synchronized(SDCBase.this) {
            sEpoch = mDbSlib.table(SLIB_TBL_SYNC).where("usr_id", "=", "" + keyId).value("epoch");
        }
        if (sEpoch != null) {
            try {
                epoch = Integer.parseInt(sEpoch);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        return epoch;
    }

    /**
     * Negative epochs are ignored, and epoch 0 deletes the user's row. A positive epoch updates
     * the existing row, or inserts a new one when syncGetLastEpoch reports no positive epoch. The
     * read and the write run under one lock, so two calls cannot both insert a row for the user.
     */
    public synchronized void syncSetLastEpoch(long keyId, int epoch) {
        if (keyId <= 0 || epoch < 0) {
            return;
        }
        if (epoch <= 0) {
            synchronized(SDCBase.this) {
                mDbSlib.table(SLIB_TBL_SYNC).where("usr_id", "=", "" + keyId).delete();
            }
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        int oldEpoch = syncGetLastEpoch(keyId);
        if (oldEpoch <= 0) {
            data.put("usr_id", "" + keyId);
            data.put("epoch", "" + epoch);
            synchronized(SDCBase.this) {
                mDbSlib.table(SLIB_TBL_SYNC).insert(data);
            }
        } else {
            data.put("epoch", "" + epoch);
            synchronized(SDCBase.this) {
                mDbSlib.table(SLIB_TBL_SYNC).where("usr_id", "=", "" + keyId).update(data);
            }
        }
    }

    /**
     * Builds a pub-to-loc map from all rows, skipping rows where either value is empty; a later
     * row with the same pub overwrites an earlier one.
     */
    public HashMap<String, String> locImgLoad() {
        List<HashMap<String, String>> list;
        synchronized(SDCBase.this) {
            list = mDbSlib.table(SLIB_TBL_LOCALIMG).get();
        }
        HashMap<String, String> result = new HashMap<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> info = list.get(i);
                String k = mapGet(info, "pub");
                String v = mapGet(info, "loc");
                if (k != null && !k.isEmpty() && v != null && !v.isEmpty()) {
                    result.put(k, v);
                }
            }
        }
        return result;
    }

    /**
     * The existence check and the insert or update run under one lock, so two calls on this
     * instance cannot both insert the same pub. loc replaces any stored value.
     */
    public void locImgUpdate(String pub, String loc) {
        synchronized(SDCBase.this) {
            String value = mDbSlib.table(SLIB_TBL_LOCALIMG).where("pub", "=", pub).value("pub");
            HashMap<String, String> data = new HashMap<>();
            data.put("loc", loc);
            if (value == null) {
                data.put("pub", pub);
                mDbSlib.table(SLIB_TBL_LOCALIMG).insert(data);
            } else {
                mDbSlib.table(SLIB_TBL_LOCALIMG).where("pub", "=", pub).update(data);
            }
        }
    }

    /**
     * Returns null for any table other than slib_localimg. Each line is the encoded pub, a comma,
     * then the encoded loc, so the only raw comma is the separator. start and len page through the
     * rows.
     */
    private List<String> locImgBackup(String tblName, int start, int len) {
        if (tblName == null) {
            return null;
        }
        if (!tblName.equals(SLIB_TBL_LOCALIMG)) {
            return null;
        }
        log("locImgBackup IN start: " + start + " len: " + len);
        List<String> strs = new ArrayList<>();
        List<HashMap<String, String>> list;
        synchronized(SDCBase.this) {
            list = mDbSlib.table(SLIB_TBL_LOCALIMG).offset(start).limit(len).get();
        }
        if (list != null) {
            log("locImgBackup " + list.size());
            for (HashMap<String, String> item : list) {
                StringBuilder sb;
                if (item != null) {
                    sb = new StringBuilder();
                    sb.append(encodeVal(mapGet(item, "pub")));
                    sb.append(",");
                    sb.append(encodeVal(mapGet(item, "loc")));
                    strs.add(sb.toString());
                }
            }
        }
        log("locImgBackup OUT " + strs.size());
        return strs;
    }

    private void locImgRestore(String tblName, String[] lines) {
        if (lines == null) {
            return;
        }
        if (tblName == null || !tblName.equals(SLIB_TBL_LOCALIMG)) {
            return;
        }
        // Rows are inserted in batches of 200, followed by one final batch for the remainder.
        int len = 200;
        List<HashMap<String, String>> list = new ArrayList<>();
        for (String line: lines) {
            // Encoded values hold no raw comma, so a line made by locImgBackup splits into exactly
            // two parts. String.split drops trailing empty parts, so a line with an empty loc
            // gives one part and is skipped.
            String[] vals = line.split(",");
            if (vals.length >= 2) {
                HashMap<String, String> data = new HashMap<>();
                data.put("pub", decodeVal(vals[0]));
                data.put("loc", decodeVal(vals[1]));
                list.add(data);
            }
            if ((list.size()) >= len) {
                // Locks the same object as the SDCBase.this blocks elsewhere.
                synchronized (this) {
                    mDbSlib.table(SLIB_TBL_LOCALIMG).insert(list);
                }
                list.clear();
            }
        }
        if (!list.isEmpty()) {
            synchronized(SDCBase.this) {
                mDbSlib.table(SLIB_TBL_LOCALIMG).insert(list);
            }
        }
    }

    /**
     * Only slib_localimg takes part in backup; backup, clearAll and restore act on that name
     * alone.
     */
    public List<String> backupTables() {
        List<String> tbls = new ArrayList<>();
        tbls.add(SLIB_TBL_LOCALIMG);
        return tbls;
    }

    public List<String> backup(String tblName, int start, int len) {
        return locImgBackup(tblName, start, len);
    }

    public void clearAll(String tblName) {
        locImgClear(tblName);
    }

    /**
     * Deletes every row of slib_localimg, and any other name does nothing. locImgRestore only
     * inserts, so existing rows stay unless this runs first.
     */
    private void locImgClear(String tblName) {
        if (tblName == null) {
            return;
        }
        if (tblName.equals(SLIB_TBL_LOCALIMG)) {
            synchronized (this) {
                mDbSlib.table(SLIB_TBL_LOCALIMG).delete();
            }
        }
    }

    public void restore(String tblName, String[] lines) {
        locImgRestore(tblName, lines);
    }
}
