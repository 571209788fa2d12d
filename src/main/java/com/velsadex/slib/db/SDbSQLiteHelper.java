/*
 * SDbQuery's SQLite engine. Opens the named database through SQLiteOpenHelper and hands its
 * creation and upgrade to the SOnDbEventHandler, whose schema calls come back here and run on
 * the database being created. query() returns rows as column-label maps (never null); exec()
 * returns null on success or the error text. The connection stays open between statements, so
 * close() after each statement does nothing and threads never close it under each other.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SDbSQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = "SDbSQLiteHelper";

    private final SDbQuery mOwner;
    private final SOnDbEventHandler mHandler;
    /**
     * The database passed to onCreate/onUpgrade while they run; getWritableDatabase() may not be
     * called again then.
     */
    private SQLiteDatabase mOpeningDb;

    public SDbSQLiteHelper(Context context, SDbQuery owner, String name, int version, SOnDbEventHandler handler) {
        super(context, name, null, version);
        mOwner = owner;
        mHandler = handler;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mOpeningDb = db;
        try {
            if (mHandler != null) mHandler.onCreate(mOwner);
        } finally {
            mOpeningDb = null;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mOpeningDb = db;
        try {
            if (mHandler != null) mHandler.onUpgrade(mOwner, oldVersion, newVersion);
        } finally {
            mOpeningDb = null;
        }
    }

    private SQLiteDatabase db() {
        return mOpeningDb != null ? mOpeningDb : getWritableDatabase();
    }

    @Override
    public void close() {
    }

    public List<HashMap<String, String>> query(String sql) {
        List<HashMap<String, String>> rows = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, null)) {
            String[] names = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < names.length; i++) {
                    int type = cursor.getType(i);
                    row.put(names[i], (type == Cursor.FIELD_TYPE_NULL || type == Cursor.FIELD_TYPE_BLOB)
                            ? null : cursor.getString(i));
                }
                rows.add(row);
            }
        } catch (Exception e) {
            Log.w(TAG, "query: " + e.getMessage());
        }
        return rows;
    }

    public String exec(String sql) {
        try {
            db().execSQL(sql);
            return null;
        } catch (Exception e) {
            Log.w(TAG, "exec: " + e.getMessage());
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    public void createTable(String table, String definition) {
        exec("CREATE TABLE IF NOT EXISTS " + table + " (" + definition + ")");
    }

    public void addTableColumn(String table, String definition) {
        exec("ALTER TABLE " + table + " ADD COLUMN " + definition);
    }

    /**
     * SQLite cannot change a column, so the table is rebuilt with the column's definition (found
     * by its name, the definition's first word) replaced, and its rows copied over.
     */
    public void alterTableColumn(String table, String definition) {
        List<HashMap<String, String>> rows = query("SELECT sql FROM sqlite_master WHERE type='table' AND name='" + table + "'");
        if (rows.isEmpty() || rows.get(0).get("sql") == null) return;
        String sql = rows.get(0).get("sql");
        String column = definition.trim().split("\\s+")[0];
        int open = sql.indexOf('(');
        String[] defs = sql.substring(open + 1, sql.lastIndexOf(')')).split(",");
        List<String> columns = new ArrayList<>();
        StringBuilder newDefs = new StringBuilder();
        for (String def : defs) {
            String name = def.trim().split("\\s+")[0];
            columns.add(name);
            if (newDefs.length() > 0) newDefs.append(",");
            newDefs.append(name.equals(column) ? definition : def.trim());
        }
        String cols = String.join(",", columns);
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + table + " RENAME TO " + table + "_old");
            db.execSQL("CREATE TABLE " + table + " (" + newDefs + ")");
            db.execSQL("INSERT INTO " + table + " (" + cols + ") SELECT " + cols + " FROM " + table + "_old");
            db.execSQL("DROP TABLE " + table + "_old");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "alterTableColumn: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void createIndex(String index, String table, String column) {
        exec("CREATE INDEX IF NOT EXISTS " + index + " ON " + table + " (" + column + ")");
    }

    public void dropTable(String table) {
        exec("DROP TABLE IF EXISTS " + table);
    }

    public void renameTable(String table, String newTableName) {
        exec("ALTER TABLE " + table + " RENAME TO " + newTableName);
    }

    public void renameTableColumn(String table, String column, String newColumnName) {
        exec("ALTER TABLE " + table + " RENAME COLUMN " + column + " TO " + newColumnName);
    }

    /**
     * Seeds a table: data holds one row a line, its values separated by commas in the order of
     * columns.
     */
    public void initialData(String table, String columns, String data) {
        int n = columns.split(",").length;
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < n; i++) marks.append(i == 0 ? "?" : ",?");
        SQLiteDatabase db = db();
        for (String line : data.split("\n")) {
            if (line.trim().isEmpty()) continue;
            try {
                db.execSQL("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")",
                        line.split(",", -1));
            } catch (Exception e) {
                Log.w(TAG, "initialData: " + e.getMessage());
            }
        }
    }
}
