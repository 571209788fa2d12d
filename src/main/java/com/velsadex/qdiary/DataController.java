/*
 * Keeps diary entries in a single records table and is the one place the app reads and writes
 * them, through a lazily created shared instance built on SDCBase and its mDb query builder. Rows
 * are soft-deleted and tracked for syncing through the flag column ('+' added, '*' or '?' edited,
 * '-' or '!' deleted, ' ' after updateFlag) together with updated_at. Reads hide rows flagged '-'
 * or '!' and turn the rest into Record objects, or into list rows with month headers for the list
 * view. The class also provides backup and restore as comma-joined lines, writing statistics, a
 * mood-per-day map for a calendar, sync batches and a once-a-day reminder notification.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.platform.SDCBase;
import com.velsadex.slib.platform.SRecord;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class DataController extends SDCBase {
    /**
     * When true, log() writes to Log.i. checkForNotification also calls Log.i directly, and this
     * switch does not silence those lines.
     */
    private static final boolean D = true;

    private static final String TAG = "DataController";
    private static void log(String s) {
        if (D) Log.i(TAG, s);
    }

    /**
     * Both limits are written as hours*60 + minutes, so 18:30 is 1110 and 21:00 is 1260.
     * checkForNotification compares them directly with SDateTime.getClock, so that value must use
     * the same minutes-of-day scale.
     */
    private static final int NOTIFY_TIME_CLOCK = 18 * 60 + 30;
    private static final int NOTIFY_TIME_BEFORE = 21 * 60;

    static final String TBL_RECORDS = "records";
    /**
     * The database is at version 5. Each nested array holds four groups, and the length, flag and
     * usr_id columns and the idx_flag index appear there as well as in the create statement and
     * index list, so a schema change has to be made in both places.
     */
    private final DbInfo DB_INFO = new DbInfo(
            "slf.qdiary",
            5,
            new TableEntry[]{
                    new TableEntry(TBL_RECORDS,
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    " usr_id int(11) NOT NULL DEFAULT 0," +
                    " content text NOT NULL," +
                    " length int(11) NOT NULL DEFAULT 0," +
                    " like int(11) NOT NULL," +
                    " mood int(8) NOT NULL," +
                    " weather int(8) NOT NULL," +
                    " address varchar(40) NOT NULL," +
                    " images varchar(400) NOT NULL," +
                    " bg int(8) NOT NULL," +
                    " flag varchar(3) NULL DEFAULT ` `," +
                    " created_at int(11) NOT NULL," +
                    "updated_at int(11) NOT NULL")
            },
            new IndexEntry[]{new IndexEntry("idx_flag", TBL_RECORDS, "flag")},
            new TableEntry[][]{
                    {new TableEntry(TBL_RECORDS, "length int(11) NULL DEFAULT 0"),
                            new TableEntry(TBL_RECORDS, "flag varchar(3) NULL DEFAULT ` `")},
                    {},
                    {new TableEntry(TBL_RECORDS, "usr_id int(11) NULL DEFAULT 0")},
                    {}},
            new IndexEntry[][]{{}, {}, {},
                    {new IndexEntry("idx_flag", TBL_RECORDS, "flag")}}
    );

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static DataController sDataController;

    private DataController(Context context) {
        log("new data controller");
        // With a null context initDb never runs, yet getInstance still caches this instance, so
        // later calls with a real context do not initialise the database either.
        if (context == null) return;
        // The application context, so the database of this lasting instance keeps no screen.
        initDb(context.getApplicationContext());
    }

    /**
     * Only the first call's context is used, and the null check has no locking.
     */
    static DataController getInstance(Context context) {
        if (sDataController == null) {
            sDataController = new DataController(context);
        }

        return sDataController;
    }

    @Override
    public DbInfo getDbInfo() {
        return DB_INFO;
    }

    @Override
    public List<String> backupTables() {
        // The base class may return null, so a fresh list is made before the records table is
        // added.
        List<String> list = super.backupTables();

        if (list == null) list = new ArrayList<>();
        list.add(TBL_RECORDS);

        return list;
    }

    @Override
    public List<String> backup(String tblName, int start, int len) {
        // The base class gets the first chance. A non-null result means it handled this table
        // name.
        List<String> list = super.backup(tblName, start, len);
        if (list != null) return list;

        // Reads one page of rows (offset start, up to len rows) and turns each into 13 encoded
        // fields joined by commas, in schema order. restore splits each line on ',' and decodes
        // the fields by position, so the field order here and in restore must stay the same.
        // Unknown table names return null.
        if (tblName != null && (tblName.equals(TBL_RECORDS))) {
            log("backup IN start: " + start + " len: " + len);
            list = new ArrayList<>();
            List<HashMap<String, String>> recordList;

            synchronized (this) {
                recordList = mDb.table(TBL_RECORDS).offset(start).limit(len).get();
            }
            if (recordList != null) {
                for (HashMap<String, String> map : recordList) {
                    StringBuilder sb = new StringBuilder();
                    if (map == null) continue;

                    sb.append(encodeVal(mapGet(map, "id"))).append(",");
                    sb.append(encodeVal(mapGet(map, "usr_id"))).append(",");
                    sb.append(encodeVal(mapGet(map, "content"))).append(",");
                    sb.append(encodeVal(mapGet(map, "length"))).append(",");
                    sb.append(encodeVal(mapGet(map, "like"))).append(",");
                    sb.append(encodeVal(mapGet(map, "mood"))).append(",");
                    sb.append(encodeVal(mapGet(map, "weather"))).append(",");
                    sb.append(encodeVal(mapGet(map, "address"))).append(",");
                    sb.append(encodeVal(mapGet(map, "images"))).append(",");
                    sb.append(encodeVal(mapGet(map, "bg"))).append(",");
                    sb.append(encodeVal(mapGet(map, "flag"))).append(",");
                    sb.append(encodeVal(mapGet(map, "created_at"))).append(",");
                    sb.append(encodeVal(mapGet(map, "updated_at")));

                    list.add(sb.toString());
                }
            }
            log("backup OUT " + list.size());
            return list;
        }

        return null;
    }

    @Override
    public void clearAll(String tblName) {
        // After the base class runs, every records row is deleted. The buffered record id and JSON
        // kept in Configs, both the main and the temp pair, are reset to ID_NA and an empty
        // string.
        super.clearAll(tblName);

        if (tblName != null && (tblName.equals(TBL_RECORDS))) {
            synchronized (this) {
                mDb.table(TBL_RECORDS).delete();
            }
            Configs.setBufferRecordId(Configs.ID_NA);
            Configs.setBufferRecordJson("");
            Configs.setBufferRecordIdTemp(Configs.ID_NA);
            Configs.setBufferRecordJsonTemp("");
        }
    }

    @Override
    public void restore(String tblName, String[] items) {
        // Lines with fewer than 13 comma-separated fields are skipped. The id is inserted
        // explicitly, so restored rows keep their backed-up ids.
        super.restore(tblName, items);
        if (items == null) return;

        if (tblName != null && (tblName.equals(TBL_RECORDS))) {
            int DIV = 200;
            List<HashMap<String, String>> recordList = new ArrayList<>();
            for (String item : items) {
                if (item == null) continue;

                String[] vals = item.split(",");
                if (vals.length >= 13) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", decodeVal(vals[0]));
                    map.put("usr_id", decodeVal(vals[1]));
                    map.put("content", decodeVal(vals[2]));
                    map.put("length", decodeVal(vals[3]));
                    map.put("like", decodeVal(vals[4]));
                    map.put("mood", decodeVal(vals[5]));
                    map.put("weather", decodeVal(vals[6]));
                    map.put("address", decodeVal(vals[7]));
                    map.put("images", decodeVal(vals[8]));
                    map.put("bg", decodeVal(vals[9]));
                    map.put("flag", decodeVal(vals[10]));
                    map.put("created_at", decodeVal(vals[11]));
                    map.put("updated_at", decodeVal(vals[12]));
                    recordList.add(map);
                }

                // Rows are inserted in batches of 200 to bound memory and the size of each insert.
                // For example, 450 valid lines give inserts of 200 and 200 here, then 50 at the
                // end.
                if (recordList.size() >= DIV) {
                    synchronized (this) {
                        mDb.table(TBL_RECORDS).insert(recordList);
                    }
                    recordList.clear();
                }
            }

            if (recordList.size() > 0) {
                synchronized (this) {
                    mDb.table(TBL_RECORDS).insert(recordList);
                }
            }
        }
    }

    /**
     * A row is visible when its flag is neither '-' nor '!'. The separate IS NULL test is needed
     * because in SQL a NULL flag fails both != comparisons. The same bracketed group recurs in
     * most queries below.
     */
    int getLocalRecordCount() {
        synchronized (this) {
            return mDb.table(TBL_RECORDS).parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose()
                    .orderBy("created_at", "desc").count("id");
        }
    }

    List<SListViewItem> getLocalRecords() {
        List<HashMap<String, String>> recordList;
        synchronized (this) {
            recordList = mDb.table(TBL_RECORDS).parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose()
                    .orderBy("created_at", "desc").get();
        }
        return makeItemList(recordList);
    }

    /**
     * Substring match on content. A null or empty keyword returns every visible record, newest
     * first.
     */
    List<SListViewItem> getRecords(String keyword) {
        SDbQuery.Query query = mDb.table(TBL_RECORDS);
        if (keyword != null && !keyword.isEmpty()) {
            query = query.where("content", "like", "%" + keyword + "%");
        }
        List<HashMap<String, String>> recordList;
        synchronized (this) {
            recordList = query.parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose()
                    .orderBy("created_at", "desc").get();
        }
        return makeItemList(recordList);
    }

    /**
     * dEpoch is a day number. A positive value limits the result to rows created from that day's
     * start up to the next day's start, and zero or less returns all visible records.
     */
    List<SListViewItem> getRecords(int dEpoch) {
        SDbQuery.Query query = mDb.table(TBL_RECORDS);
        if (dEpoch > 0) {
            int dEpochBegin = SDateTime.getDayBeginEpoch(dEpoch);
            int dEpochAfter = SDateTime.getDayBeginEpoch(dEpoch + 1);
            query = query.where("created_at", ">=", "" + dEpochBegin)
                    .where("created_at", "<", "" + dEpochAfter);
        }
        List<HashMap<String, String>> recordList;
        synchronized (this) {
            recordList = query.parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose()
                    .orderBy("created_at", "desc").get();
        }
        return makeItemList(recordList);
    }

    /**
     * Expects rows ordered by created_at descending. A month header is added each time the year or
     * month changes, and the date label is set only on the first record of each day. For example,
     * rows on Mar 5, Mar 5, Mar 2 and Feb 28 give: Mar header, item(5), item, item(2), Feb header,
     * item(28), footer.
     */
    private List<SListViewItem> makeItemList(List<HashMap<String, String>> list) {
        List<SListViewItem> array = new ArrayList<>();
        if (list == null) return array;

        String year = "";
        String month = "";
        String monthDate = "";

        for (int idx = 0; idx < list.size(); idx++) {
            Record record = makeRecord(list.get(idx));
            if (record != null) {
                String y = record.getYear();
                String m = record.getMonth();
                String d = record.getDate();
                String w = record.getWeekday();

                // item type 1: record
                RecordItem item = new RecordItem(RecordItem.ITEM_TYPE_NORMAL);
                item.record = record;

                if (y.equals(year) && m.equals(month)) {
                    if (!d.equals(monthDate)) {
                        item.monthDate = d;
                        item.yearWeek = w;
                        monthDate = d;
                    }
                } else {
                    // item type 3: month/year header line
                    RecordItem line = new RecordItem(RecordItem.ITEM_TYPE_MONTH);
                    // A header reuses the record fields, holding the month in monthDate and the
                    // year in yearWeek.
                    line.monthDate = m;
                    line.yearWeek = y;
                    array.add(line);

                    item.monthDate = d;
                    item.yearWeek = w;
                    year = y;
                    month = m;
                    monthDate = d;
                }
                array.add(item);
            }
        }

        // The footer depends on the input size, so it is added even when every row failed to
        // parse.
        if (list.size() > 0) {
            // item type 2: footer
            array.add(new RecordItem(RecordItem.ITEM_TYPE_EMPTY));
        }

        return array;
    }

    /**
     * Any exception while reading, such as a numeric column that does not parse, makes the result
     * null, and callers skip or pass on that null. The stored length column is not read, because
     * writers recompute it through getLength.
     */
    private Record makeRecord(HashMap<String, String> map) {
        try {
            Record record = new Record();
            record.id = Integer.parseInt(mapGet(map, "id"));
            record.usrId = Integer.parseInt(mapGet(map, "usr_id"));
            record.content = mapGet(map, "content");
            record.like = Integer.parseInt(mapGet(map, "like"));
            record.mood = Integer.parseInt(mapGet(map, "mood"));
            record.weather = Integer.parseInt(mapGet(map, "weather"));
            record.address = mapGet(map, "address");
            record.setImages(mapGet(map, "images"));
            record.bg = Integer.parseInt(mapGet(map, "bg"));
            record.flag = mapGet(map, "flag");
            record.createdAt = Integer.parseInt(mapGet(map, "created_at"));
            record.updatedAt = Integer.parseInt(mapGet(map, "updated_at"));
            return record;
        } catch (Exception e) {
            log( "makeRecord Exception:" + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the id is missing or the row is soft-deleted.
     */
    Record getRecord(int id) {
        HashMap<String, String> map;

        synchronized (this) {
            map = mDb.table(TBL_RECORDS).where("id", "=", "" + id)
                    .parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose().first();
        }

        return makeRecord(map);
    }

    /**
     * The caller supplies createdAt in the record, and epoch becomes updatedAt. The flag '+' marks
     * the row as newly added.
     */
    void addRecord(int epoch, Record record) {
        if (record == null) return;

        record.updatedAt = epoch;
        record.flag = "+";
        HashMap<String, String> val = new HashMap<>();
        val.put("usr_id", "" + record.usrId);
        // Only the stored copy is trimmed, so record.content itself keeps its surrounding
        // whitespace.
        val.put("content", record.content.trim());
        log("addRecord: " + record.getLength());
        val.put("length", "" + record.getLength());
        val.put("like", "" + record.like);
        val.put("mood", "" + record.mood);
        val.put("weather", "" + record.weather);
        val.put("address", record.address);
        val.put("images", record.getImagesJson());
        val.put("bg", "" + record.bg);
        val.put("flag", record.flag);
        val.put("created_at", "" + record.createdAt);
        val.put("updated_at", "" + record.updatedAt);

        String strId;
        synchronized (this) {
            strId = mDb.table(TBL_RECORDS).insert(val);
        }

        log("strId " + strId);
        log("" + strId);
        // The id comes from the insert's return string. If that does not parse, record.id keeps
        // its previous value.
        try {
            record.id = Integer.parseInt(strId);
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
    }

    void editRecord(int epoch, Record record) {
        if (record == null) return;

        // A positive epoch stamps updatedAt and flags '*'. Otherwise the flag is '?' and updatedAt
        // keeps its old value. Every column except id is rewritten.
        if (epoch <= 0) {
            record.flag = "?";
        } else {
            record.updatedAt = epoch;
            record.flag = "*";
        }

        HashMap<String, String> val = new HashMap<>();
        val.put("usr_id", "" + record.usrId);
        val.put("content", record.content.trim());
        val.put("length", "" + record.getLength());
        val.put("like", "" + record.like);
        val.put("mood", "" + record.mood);
        val.put("weather", "" + record.weather);
        val.put("address", record.address);
        val.put("images", record.getImagesJson());
        val.put("bg", "" + record.bg);
        val.put("flag", record.flag);
        val.put("created_at", "" + record.createdAt);
        val.put("updated_at", "" + record.updatedAt);

        synchronized (this) {
            mDb.table(TBL_RECORDS).where("id", "=", "" + record.id).update(val);
        }
    }

    /**
     * There is no where clause, so every row gets flag ' ', including rows flagged '-' or '!'. ' '
     * passes the visibility test used by the queries above.
     */
    void updateFlag() {
        HashMap<String, String> val = new HashMap<>();
        val.put("flag", " ");
        synchronized (this) {
            mDb.table(TBL_RECORDS).update(val);
        }
    }

    /**
     * Soft delete that keeps the row: a positive epoch gives flag '-' and a new updatedAt,
     * otherwise the flag is '!'. Only those two columns are written.
     */
    void delRecord(int epoch, Record record) {
        if (record == null) return;

        if (epoch <= 0) {
            record.flag = "!";
        } else {
            record.updatedAt = epoch;
            record.flag = "-";
        }

        HashMap<String, String> val = new HashMap<>();
        val.put("flag", record.flag);
        val.put("updated_at", "" + record.updatedAt);

        synchronized (this) {
            mDb.table(TBL_RECORDS).where("id", "=", "" + record.id).update(val);
        }
    }

    /**
     * True when at least one visible row was created between the start of day dEpoch and the start
     * of the next day.
     */
    boolean hasRecord(int dEpoch) {
        int dEpochBegin = SDateTime.getDayBeginEpoch(dEpoch);
        int dEpochAfter = SDateTime.getDayBeginEpoch(dEpoch + 1);

        synchronized (this) {
            return (mDb.table(TBL_RECORDS).where("created_at", ">=","" + dEpochBegin).where("created_at", "<", "" + dEpochAfter)
                    .parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose()
                    .value("id")) != null;
        }
    }

    boolean hasPicture() {
        synchronized (this) {
            // Compares with the literal "[]", so any other stored images value counts as a
            // picture.
            return (mDb.table(TBL_RECORDS).where("images", "!=", "[]")
                    .parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose()
                    .value("images")) != null;
        }
    }

    /**
     * Returns -1 while any visible row with text has a length of zero or less (not yet counted),
     * before summing anything. A row without text (pictures only) counts 0 words.
     */
    int getWordCount() {
        synchronized (this) {
            if ((mDb.table(TBL_RECORDS).where("length", "<=","0").where("content", "!=", "")
                    .parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose()
                    .value("id")) != null) {
                return -1;
            }

            // The visibility test here has no brackets. That still matches the bracketed form,
            // because no other condition is chained and AND binds before OR.
            return mDb.table(TBL_RECORDS).where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null)
                    .sum("length");
        }
    }

    /**
     * Repairs one uncounted row per call. It returns false after fixing a row and true once none
     * is left, or when the row it found cannot be parsed, so callers can loop until true. With
     * three uncounted rows the calls return false, false, false, true.
     */
    boolean amendLastWordCount() {
        HashMap<String, String> map;

        synchronized (this) {
            map = mDb.table(TBL_RECORDS).where("length", "<=", "0").where("content", "!=", "")
                    .parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose().first();
        }

        if (map != null) {
            Record record = makeRecord(map);
            if (record == null) return true;

            HashMap<String, String> val = new HashMap<>();
            val.put("length", "" + record.getLength());
            synchronized (this) {
                mDb.table(TBL_RECORDS).where("id", "=", "" + record.id).update(val);
            }
            return false;
        }
        return true;
    }

    /**
     * The argument must be a month's first day. Adding 31 days then lands in the next month, e.g.
     * Jan 1 gives Feb 1. From Jan 31 it would reach Mar 3, and the range would cover January and
     * February.
     */
    SparseIntArray getBgList(int monthBeginDepoch) {
        log("monthBeginDepoch " + monthBeginDepoch);
        int beginOfMonth = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(monthBeginDepoch));
        log("beginOfMonth " + beginOfMonth);
        int nextMonth = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(monthBeginDepoch + 31));
        log("nextMonth " + nextMonth);
        SparseIntArray bgList = new SparseIntArray();
        List<HashMap<String, String>> array;

        List<String> fields = new ArrayList<>();
        fields.add("mood");
        fields.add("created_at");

        synchronized (this) {
            array = mDb.table(TBL_RECORDS).where("created_at", ">=", "" + beginOfMonth)
                    .where("created_at", "<", "" + nextMonth)
                    .parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose()
                    .orderBy("created_at", "desc").get(fields);
        }
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                HashMap<String, String> map = array.get(i);
                if (map != null) {
                    try {
                        int mood = Integer.parseInt(mapGet(map, "mood"));
                        // Moods outside 0 to Mood.size() - 1 are ignored.
                        if (mood < 0 || mood >= Mood.size()) continue;

                        int ts = Integer.parseInt(mapGet(map, "created_at"));
                        int depoch = SDateTime.getDepoch(ts);
                        log("(" + i + ") " + ts+ ": " + depoch);

                        // Rows arrive newest first, so a day keeps its newest mood unless that
                        // mood is 0, which an older row may replace. Moods 0, 3, 2 (newest first)
                        // leave 3.
                        if (bgList.get(depoch, -1) <= 0) {
                            bgList.put(depoch, mood);
                        }
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                }
            }
        }
        log("bgList " + bgList.size());
        return bgList;
    }

    /**
     * Newest created_at among visible rows, or 0 when there is none or it does not parse.
     */
    int getLastRecordTime() {
        String ts;

        synchronized (this) {
            ts = mDb.table(TBL_RECORDS).where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null)
                    .orderBy("created_at", "desc").value("created_at");
        }
        try {
            return Integer.parseInt(ts);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Counts the day of epoch as 1 whether or not it has a record. It then steps back one
     * 86400-second window at a time while each window holds a visible row. Records yesterday and
     * two days before, but none three days back, give 3.
     */
    int getWriteDays(int epoch) {
        int depoch = SDateTime.getDepoch(epoch);
        int dbegin = SDateTime.getDayBeginEpoch(depoch);

        // count today plus each directly preceding day that has a record
        int tbegin = dbegin;
        int days = 1;
        while (true) {
            String ts;

            synchronized (this) {
                ts = mDb.table(TBL_RECORDS).where("created_at", "<", "" + tbegin).where("created_at", ">=", "" + (tbegin - 86400))
                        .parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!").orWhere("flag", "IS", null).parenthesisClose()
                        .orderBy("created_at", "desc").value("created_at");
            }

            int tepoch = 0;
            try {
                tepoch = Integer.parseInt(ts);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }

            if (tepoch <= 0) break;
            tbegin -= 86400;
            days++;
        }

        return days;
    }

    /**
     * Uses the oldest created_at of any row, with no flag filter, so deleted rows count. Whole
     * days are floored: a first row 100000 seconds old gives 1, and a future timestamp gives 0.
     */
    int getWithYouDays() {
        String ts;
        synchronized (this) {
            ts = mDb.table(TBL_RECORDS)
                    .orderBy("created_at", "asc").value("created_at");
        }
        int epoch = SDateTime.getEpochTime();
        int tepoch = 0;
        try {
            tepoch = Integer.parseInt(ts);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }

        if (tepoch > 0) {
            int days = (epoch - tepoch) / 86400;
            if (days < 0) return 0;
            return days;
        }

        return 0;
    }

    /**
     * Selects rows never stamped (updated_at 0) or changed after ts, deleted ones included. A row
     * that fails makeRecord is added as null.
     */
    List<SRecord> getPushRecords(int ts) {
        List<HashMap<String, String>> recordList;
        synchronized (this) {
            recordList = mDb.table(TBL_RECORDS).where("updated_at", "=", "0").orWhere("updated_at", ">", "" + ts)
                    .orderBy("updated_at", "desc").get();
        }
        List<SRecord> records = new ArrayList<>();
        for (int i = 0; i < recordList.size(); i++) {
            records.add(makeRecord(recordList.get(i)));
        }

        return records;
    }

    /**
     * For each batch of up to 100 records, one update sets updated_at to newTs where updated_at is
     * still 0 and the id is in the bracketed OR list. Rows that already have a nonzero updated_at
     * stay untouched. For example, 250 records give updates of 100, 100 and 50.
     */
    void updatePushRecords(List<SRecord> recordList, int newTs) {
        HashMap<String, String> val = new HashMap<>();
        val.put("updated_at", "" + newTs);

        int count = 0;
        SDbQuery.Query query = null;
        for (SRecord record : recordList) {
            // Null entries are skipped and do not count toward the batch size.
            if (record == null) continue;

            if (count == 0) {
                query = mDb.table(TBL_RECORDS)
                        .where("updated_at", "=", "0").parenthesisOpen();
            }
            if (query != null) query = query.orWhere("id", "=", "" + record.id);
            count++;

            if (count >= 100) {
                if (query != null) {
                    synchronized (this) {
                        query.parenthesisClose().update(val);
                    }
                }
                query = null;
                count = 0;
            }
        }

        if (count > 0 && query != null) {
            synchronized (this) {
                query.parenthesisClose().update(val);
            }
        }
    }

    /**
     * Writes the record as given, including its id, flag and timestamps, with no epoch stamping.
     * The existence check and the write share one synchronized block, so other methods of this
     * instance cannot change the row in between.
     */
    void updateRecord(Record record) {
        if (record == null) return;

        HashMap<String, String> val = new HashMap<>();
        val.put("id", "" + record.id);
        val.put("usr_id", "" + record.usrId);
        val.put("content", record.content.trim());
        val.put("length", "" + record.getLength());
        val.put("like", "" + record.like);
        val.put("mood", "" + record.mood);
        val.put("weather", "" + record.weather);
        val.put("address", record.address);
        val.put("images", record.getImagesJson());
        val.put("bg", "" + record.bg);
        val.put("flag", record.flag);
        val.put("created_at", "" + record.createdAt);
        val.put("updated_at", "" + record.updatedAt);

        synchronized (this) {
            String id = mDb.table(TBL_RECORDS).where("id", "=", "" + record.id).value("id");
            if (id != null && !id.isEmpty()) {
                log("SyncTask update: " + record.id);
                mDb.table(TBL_RECORDS).where("id", "=", "" + record.id).update(val);
            } else {
                log("SyncTask insert: " + record.id);
                mDb.table(TBL_RECORDS).insert(val);
            }
        }
    }

    /**
     * Returns early when notifications are off or a visible record exists for today. Otherwise it
     * sends at most once per day, between 1110 and 1260 inclusive. At 19:00 (1140) on a day after
     * the last notify date it sends and stores today, so at 21:01 nothing is sent.
     */
    static void checkForNotification(Context context) {
        Configs.load(context);
        log("checkForNotification");
        if (!Configs.isNotificationOn()) return;
        log("checkForNotification ON");
        int depoch = SDateTime.getDepoch(SDateTime.getEpochTime());
        // getInstance may create the shared instance here, using this context.
        if (getInstance(context).hasRecord(depoch)) {
            Log.i(TAG, "hasRecord: " + depoch);
            return;
        }
        log("hasRecord NO");

        int last = Configs.getLastNotifyDate();
        Log.i(TAG, "last: " + last);

        int clock = SDateTime.getClock(SDateTime.getEpochTime());
        if (depoch > last && clock >= NOTIFY_TIME_CLOCK && clock <= NOTIFY_TIME_BEFORE) {
            SNotification notification = new SNotification(context, R.drawable.ic_notification, R.drawable.ic_notification_large, true, true);
            notification.send(context.getString(R.string.notify_title), context.getString(R.string.notify_content), EditActivity.class);
            Configs.setLastNotifyDate(depoch);
        }
    }

    /**
     * Shares the fixed title and text strings through SShare.
     */
    static void share(Context context) {
        SShare share = new SShare(context);
        share.share(context.getString(R.string.share_title),
                context.getString(R.string.share_content));
    }
}
