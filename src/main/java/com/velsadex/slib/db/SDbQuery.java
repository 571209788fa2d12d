/*
 * Builds SQL text for one database through a chainable Query object and hands it to an
 * SDbSQLiteHelper, which is the only engine accepted. A caller gets a Query from table() and
 * chains where, orWhere, parenthesis, orderBy, limit, offset, distinct and leftJoin calls, which
 * only record state. It then ends with a terminal call such as get, first, count, insert, update
 * or delete. Each terminal call turns the stored state into one statement, runs it through the
 * outer query() or raw(), and closes the shared helper through finish(). Schema calls on the outer
 * class pass straight to the helper and do nothing when no helper was created.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// DO NOT leave any debug info in this library file.
public class SDbQuery {
    private final static String TAG = "SDbQuery";
    /**
     * Guards log(): while it is false, log() returns at once, though callers still build their
     * message strings.
     */
    private final static boolean DEBUG = false;

    private static void log(String log) {
        if (!DEBUG) return;
        Log.i(TAG, log);
    }

    private final Context mContext;
    private final String mDbName;
    private final int mVersion;
    private final SOnDbEventHandler mOnDbEventHandler;
    /**
     * Engine names accepted by engine(). Every dispatch method compares mDbType with index 0, so a
     * call reaches the helper only when mDbType equals it.
     */
    private final String[] SUPPORTED_DB = {"sqlite"};
    /**
     * Starts as the sqlite name, but the helper stays null until engine() matches, so this default
     * alone never lets a call reach a database.
     */
    private String mDbType = SUPPORTED_DB[0];

    /**
     * Created only in engine(). While it is null, raw() returns ERROR_DB_NOT_READY, query()
     * returns null and the void forwarders do nothing.
     */
    private SDbSQLiteHelper mSDbSQLiteHelper;

    /**
     * Returned by raw() and by the Query write methods when there is no helper, no table or no
     * data to work with.
     */
    public static final String ERROR_DB_NOT_READY = "Database is not ready yet.";

    /**
     * Holds the parts of one statement against mTable. Builder methods return this so they can be
     * chained; each terminal method builds and runs its SQL, then closes the shared helper.
     */
    public static class Query {
        private final SDbQuery mDb;
        private final String mTable;
        private String mLeftJoin = "";
        /**
         * Each inner list is a group whose clauses are joined by AND, and groups are joined by OR.
         * Parenthesis markers are single-clause groups whose column is "(" or ")".
         */
        private final List<List<WhereClause>> mWhereList = new ArrayList<>();
        private String mSort;
        private int mOffset = 0;
        /**
         * A value of zero or less writes no LIMIT; mOffset likewise writes OFFSET only when it is
         * above zero.
         */
        private int mLimit = 0;
        /**
         * Used up by the next query(), count(), sum(), max() or min(), which reset it, so
         * distinct() affects one statement only.
         */
        private boolean mDistinct = false;

        public Query(SDbQuery db, String table) {
            mDb = db;
            mTable = table;
            mSort = "";
            mWhereList.clear();
        }

        /**
         * Runs after every statement so the helper is closed between terminal calls. The Query
         * keeps its where, sort and limit state and can be used again.
         */
        private void finish() {
            mDb.close();
        }

        /*
        where([
            {column:"name",op:"=",val:"a"}
        ])
         */
        public Query where(List<WhereClause> whereList) {
            // When there is no group yet, a first group is created so the clauses have somewhere
            // to go.
            if (mWhereList.isEmpty()) {
                mWhereList.add(new ArrayList<>());
            }
            // Clauses join the last group, so they are ANDed with whatever it holds. After
            // orWhere() or a parenthesis marker, that is the newest group.
            int index = mWhereList.size() - 1;
            List<WhereClause> list = mWhereList.get(index);
            list.addAll(whereList);
            return this;
        }

        /*
        orWhere([
            {column:"name",op:"=",val:"a"}
        ])
         */
        public Query orWhere(List<WhereClause> whereList) {
            // The caller's list itself becomes a new group, which getConditionClause() joins with
            // OR. Later where() calls append to this same list, so a list passed in here is
            // changed by them.
            mWhereList.add(whereList);
            return this;
        }

        /*
        where("id", ">", "2")
         */
        public Query where(String column, String op, String val) {
            // Wraps the single condition in a list and reuses where(List), so it is ANDed into the
            // current group.
            final List<WhereClause> list = new ArrayList<>();
            list.add(new WhereClause(column, op, val));
            return where(list);
        }

        /*
        orWhere("id", ">", "2")
         */
        public Query orWhere(String column, String op, String val) {
            // Wraps the single condition the same way, but it starts a new group that is ORed with
            // the previous ones.
            final List<WhereClause> list = new ArrayList<>();
            list.add(new WhereClause(column, op, val));
            return orWhere(list);
        }

        /*
        where("id > 2")
         */
        public Query where(String column) {
            // The whole text goes in as the column with an empty op, so getConditionClause()
            // writes it unquoted and with no value. For example, where("id > 2") renders as id >
            // 2.
            final List<WhereClause> list = new ArrayList<>();
            list.add(new WhereClause(column, "", ""));
            return where(list);
        }

        /**
         * parameter is the word written before "(" when text comes before it, such as AND or OR;
         * null or empty becomes AND when the clause is rendered.
         */
        public Query parenthesisOpen(String parameter) {
            final List<WhereClause> list = new ArrayList<>();
            list.add(new WhereClause("(", parameter, null));
            mWhereList.add(list);
            // An empty group follows the marker so the next where() appends there instead of to
            // the marker group; getConditionClause() skips empty groups.
            mWhereList.add(new ArrayList<>());
            return this;
        }

        /*
        where("id", ">", "2")
        .parenthesisOpen()
        .where("level", "=", "1")
        .orWhere("level", "=", "2")
        .parenthesisClose()
        .orWhere("id", "=", "5")
         */
        public Query parenthesisOpen() {
            return parenthesisOpen("AND");
        }

        public Query parenthesisClose() {
            final List<WhereClause> list = new ArrayList<>();
            list.add(new WhereClause(")", null, null));
            mWhereList.add(list);
            // As in parenthesisOpen, the empty group keeps the next where() out of the ")" marker
            // group.
            mWhereList.add(new ArrayList<>());
            return this;
        }

        /**
         * Resets only the conditions and paging; the sort, join and distinct flag set earlier stay
         * in place.
         */
        public void clear() {
            mWhereList.clear();
            mLimit = 0;
            mOffset = 0;
        }

        public Query limit(int limit) {
            mLimit = limit;
            return this;
        }

        /**
         * Replaces any earlier sort, and an empty column clears it. Only the exact text "desc"
         * sorts descending, so "DESC" or anything else sorts ascending. For example,
         * orderBy("time","desc") gives ORDER BY `time` DESC.
         */
        public Query orderBy(String column, String direction) {
            mSort = "";
            if (!column.isEmpty()) {
                mSort = " ORDER BY `" + column + "` ";
                if (direction.equals("desc")) {
                    mSort += "DESC";
                }
                else {
                    mSort += "ASC";
                }
            }
            return this;
        }

        /**
         * Builds a comma-separated list of backticked columns and skips clauses with an empty
         * column. A null list leaves the current sort unchanged, and a list with no column clears
         * it as orderBy("", ...) does. The same lowercase "desc" test applies, so OrderClause's
         * default "ASC" renders as ASC.
         */
        public Query orderBy(List<OrderClause> orderClauseList) {
            if (orderClauseList == null) return this;
            mSort = " ORDER BY ";
            final StringBuilder sbSort = new StringBuilder();
            for (OrderClause clause : orderClauseList) {
                if (!clause.column.isEmpty()) {
                    if (sbSort.length() > 0) sbSort.append(",");
                    sbSort.append("`");
                    sbSort.append(clause.column);
                    sbSort.append("` ");
                    if (clause.direction.equals("desc")) {
                        sbSort.append("DESC");
                    }
                    else {
                        sbSort.append("ASC");
                    }
                }
            }
            mSort = sbSort.length() > 0 ? mSort + sbSort : "";
            return this;
        }

        public Query distinct() {
            mDistinct = true;
            return this;
        }

        public Query offset(int offset) {
            mOffset = offset;
            return this;
        }

        /**
         * Only one join is kept, and a second call replaces the first. The parts are written into
         * the SQL exactly as given.
         */
        public Query leftJoin(String table, String column1, String op, String column2) {
            mLeftJoin = " LEFT JOIN " + table + " ON " + column1 + " " + op + " " + column2;
            return this;
        }

        /**
         * Writes the WHERE, ORDER BY, LIMIT and OFFSET suffix in that order, or an empty string
         * when none of them is set.
         */
        private String getConditionClause() {
            final StringBuilder sbCondition = new StringBuilder();
            if (!mWhereList.isEmpty()) {
                // isOrCase is true at the start and right after a parenthesis marker; while true
                // it suppresses the OR that otherwise goes before a group.
                boolean isOrCase = true;
                for (int i = 0; i < mWhereList.size(); i++) {
                    final List<WhereClause> list = mWhereList.get(i);
                    if (list.isEmpty()) continue;
                    final WhereClause whereClause = list.get(0);
                    // An opening marker writes its op (AND by default) only when text came before
                    // it, so a leading parenthesis starts as "(" alone.
                    if ("(".equals(whereClause.column)) {
                        if (whereClause.op == null || whereClause.op.isEmpty()) {
                            whereClause.op = "AND";
                        }
                        if (sbCondition.length() > 0) {
                            sbCondition.append(" ");
                            sbCondition.append(whereClause.op);
                            sbCondition.append(" ");
                        }
                        sbCondition.append("(");
                        isOrCase = true;
                        continue;
                    }
                    if (")".equals(whereClause.column)) {
                        sbCondition.append(")");
                        // The group right after ")" holds where() clauses, which are ANDed on;
                        // a later group comes from orWhere() and gets its OR.
                        final boolean hasWhere = i + 1 < mWhereList.size() && !mWhereList.get(i + 1).isEmpty();
                        if (hasWhere) sbCondition.append(" AND ");
                        isOrCase = hasWhere;
                        continue;
                    }
                    // Worked example: where("a","=","1").where("b","=","2").orWhere("c","=","3")
                    // stores the groups [a,b] and [c], which render as (a = '1' AND b = '2') OR c
                    // = '3'.
                    if (!isOrCase) sbCondition.append(" OR ");
                    int tmpIndex = list.size() - 1;
                    // A group with more than one clause is wrapped in parentheses so its ANDs bind
                    // before the ORs between groups.
                    if (tmpIndex > 0) sbCondition.append("(");
                    int j;
                    // hasAnd starts true so the first clause of a group gets no leading AND.
                    boolean hasAnd = true;
                    for (j = 0; j < list.size(); j++) {
                        final WhereClause item = list.get(j);
                        // A clause with a null column writes its op as raw text and makes the next
                        // clause skip its AND prefix.
                        if (item.column == null) {
                            sbCondition.append(item.op);
                            hasAnd = true;
                            continue;
                        }
                        if (!hasAnd) sbCondition.append(" AND ");
                        final StringBuilder sbItem = new StringBuilder(item.column);
                        // An empty op means the column holds a complete expression, which is
                        // written as it is.
                        if (!item.op.isEmpty()) {
                            sbItem.append(" ");
                            sbItem.append(item.op);
                            sbItem.append(" ");
                            // Values are single-quoted with each ' doubled, so it's becomes
                            // 'it''s'. A null or empty value writes NULL instead; for example,
                            // where("x","IS","") gives x IS NULL.
                            if (item.val != null && !item.val.isEmpty()) {
                                sbItem.append("'");
                                sbItem.append(item.val.replace("'", "''"));
                                sbItem.append("'");
                            }
                            else {
                                sbItem.append("NULL");
                            }
                        }
                        sbCondition.append(sbItem.toString());
                        hasAnd = false;
                    }
                    if (tmpIndex > 0) sbCondition.append(")");
                    isOrCase = false;
                }
                // WHERE is put in front after the loop, so it appears only when the list holds
                // groups.
                sbCondition.insert(0, " WHERE ");
            }
            // The sort, limit and offset are added even when there are no conditions; for example,
            // limit(5) alone gives LIMIT 5.
            if (!mSort.isEmpty()) {
                sbCondition.append(mSort);
            }
            if (mLimit > 0) {
                sbCondition.append(" LIMIT ");
                sbCondition.append(mLimit);
            }
            if (mOffset > 0) {
                sbCondition.append(" OFFSET ");
                sbCondition.append(mOffset);
            }
            String result = sbCondition.toString();
            log("getConditionClause: " + result);
            return result;
        }

        /**
         * The suffix for UPDATE and DELETE, which SQLite takes with no ORDER BY, LIMIT or OFFSET:
         * when any is set, the rows are picked by rowid through a SELECT that carries them.
         */
        private String getWriteClause() {
            final String condition = getConditionClause();
            if (mSort.isEmpty() && mLimit <= 0 && mOffset <= 0) return condition;
            return " WHERE rowid IN (SELECT rowid FROM " + mTable + condition + ")";
        }

        /**
         * Builds SELECT [DISTINCT] columns FROM table [join] suffix, and a null column list
         * selects *. Returns null without touching the database when the table name is missing.
         * Otherwise it returns whatever the outer query() returns, which is null when no helper
         * exists.
         */
        private List<HashMap<String, String>> query(List<String> columns) {
            if (mDb == null || mTable == null || mTable.isEmpty()) return null;
            final StringBuilder sbColumns = new StringBuilder();
            if (columns != null) {
                for (String column:columns) {
                    if (sbColumns.length() > 0) sbColumns.append(",");
                    sbColumns.append(column);
                }
            }
            else {
                sbColumns.append("*");
            }
            String sql = "SELECT ";
            if (mDistinct) {
                sql += "DISTINCT ";
            }
            // Cleared after use so distinct() applies to this statement only.
            mDistinct = false;
            sql += sbColumns.toString() + " FROM " + mTable;
            if (!mLeftJoin.isEmpty()) {
                sql += mLeftJoin;
            }
            sql += getConditionClause() + ";";
            log(sql);
            final List<HashMap<String, String>> result = mDb.query(sql);
            // The helper is closed once the rows have been returned, so every terminal call gets
            // its own close.
            finish();
            return result;
        }

        public List<HashMap<String, String>> get() {
            return query(null);
        }

        public List<HashMap<String, String>> get(List<String> columns) {
            return query(columns);
        }

        public HashMap<String, String> first() {
            return first(null);
        }

        public HashMap<String, String> first(List<String> columns) {
            // Sets the limit on this Query for good, so later get() calls on the same object also
            // return at most one row unless limit() is called again.
            limit(1);
            final List<HashMap<String, String>> result = query(columns);
            if (result == null || result.isEmpty()) return null;
            return result.get(0);
        }

        /**
         * Selects only this column with LIMIT 1 and reads it back under the same name; returns
         * null when no row matches.
         */
        public String value(String column) {
            final List<String> columns = new ArrayList<>();
            columns.add(column);
            final HashMap<String, String> result = first(columns);
            if (result != null) {
                return result.get(column);
            }
            return null;
        }

        /**
         * Runs an aggregate query without the OFFSET, which would skip its single row; the offset
         * stays set for later pages.
         */
        private List<HashMap<String, String>> aggregate(List<String> columns) {
            final int offset = mOffset;
            mOffset = 0;
            final List<HashMap<String, String>> list = query(columns);
            mOffset = offset;
            return list;
        }

        /**
         * DISTINCT goes inside COUNT(...) rather than after SELECT, and the flag is reset first so
         * query() does not add it again. The result map is read under the same expression text,
         * for example COUNT(DISTINCT id). Returns 0 when there is no row, when the value is null,
         * or when Integer.parseInt rejects the text.
         */
        public int count(String column) {
            int result = 0;
            final List<String> columns = new ArrayList<>();
            String cnt = "COUNT(";
            if (mDistinct) {
                cnt += "DISTINCT ";
            }
            mDistinct = false;
            cnt += column + ")";
            columns.add(cnt);
            final List<HashMap<String, String>> list = aggregate(columns);
            if (list == null || list.isEmpty()) return result;
            final HashMap<String, String> item = list.get(0);
            if (item == null) return result;
            try {
                final String valStr = item.get(cnt);
                if (valStr != null) {
                    result = Integer.parseInt(valStr);
                    log("count " + result);
                }
            }
            catch (Exception ignored) {}
            return result;
        }

        /**
         * Follows the same pattern as count(). A sum that is not a whole int, such as 2.5, or lies
         * outside int range fails parseInt and gives 0. So does SUM over no rows, which SQL
         * returns as NULL.
         */
        public int sum(String column) {
            int result = 0;
            final List<String> columns = new ArrayList<>();
            String expr = "SUM(";
            if (mDistinct) {
                expr += "DISTINCT ";
            }
            mDistinct = false;
            expr += column + ")";
            columns.add(expr);
            final List<HashMap<String, String>> list = aggregate(columns);
            if (list == null || list.isEmpty()) return result;
            final HashMap<String, String> item = list.get(0);
            if (item == null) return result;
            try {
                final String valStr = item.get(expr);
                if (valStr != null) {
                    result = Integer.parseInt(valStr);
                    log("sum " + result);
                }
            }
            catch (Exception ignored) {}
            return result;
        }

        /**
         * Follows the same pattern as count(), so 0 is also what an empty table or a non-integer
         * maximum gives, and it cannot be told apart from a real 0.
         */
        public int max(String column) {
            int result = 0;
            final List<String> columns = new ArrayList<>();
            String expr = "MAX(";
            if (mDistinct) {
                expr += "DISTINCT ";
            }
            mDistinct = false;
            expr += column + ")";
            columns.add(expr);
            final List<HashMap<String, String>> list = aggregate(columns);
            if (list == null || list.isEmpty()) return result;
            final HashMap<String, String> item = list.get(0);
            if (item == null) return result;
            try {
                final String valStr = item.get(expr);
                if (valStr != null) {
                    result = Integer.parseInt(valStr);
                    log("max " + result);
                }
            }
            catch (Exception ignored) {}
            return result;
        }

        /**
         * Works like max() but with MIN; a negative smallest value such as -3 still parses
         * normally.
         */
        public int min(String column) {
            int result = 0;
            final List<String> columns = new ArrayList<>();
            String expr = "MIN(";
            if (mDistinct) {
                expr += "DISTINCT ";
            }
            mDistinct = false;
            expr += column + ")";
            columns.add(expr);
            final List<HashMap<String, String>> list = aggregate(columns);
            if (list == null || list.isEmpty()) return result;
            final HashMap<String, String> item = list.get(0);
            if (item == null) return result;
            try {
                final String valStr = item.get(expr);
                if (valStr != null) {
                    result = Integer.parseInt(valStr);
                    log("min " + result);
                }
            }
            catch (Exception ignored) {}
            return result;
        }

        /**
         * Runs delete() and keeps its result only for the debug log.
         */
        public void del() {
            final String err = delete();
            log("err: " + err);
        }

        /**
         * With no conditions, sort, limit or offset the statement has no WHERE and so removes
         * every row of the table. Returns the result text from raw().
         */
        public String delete() {
            if (mDb == null || mTable == null || mTable.isEmpty()) return ERROR_DB_NOT_READY;
            String sql = "DELETE FROM " + mTable;
            sql += getWriteClause() + ";";
            final String result = mDb.raw(sql);
            finish();
            return result;
        }

        public void ins(HashMap<String, String> data) {
            final String err = insert(data);
            log("err: " + err);
        }

        /**
         * Column names go in unquoted and values quoted as in getConditionClause(). Both lists
         * follow the map's iteration order, so each column lines up with its value.
         */
        public String insert(HashMap<String, String> data) {
            if (mDb == null || mTable == null || mTable.isEmpty() || data == null || data.isEmpty())
                return ERROR_DB_NOT_READY;
            String sql = "INSERT INTO " + mTable;
            StringBuilder sbColumns = new StringBuilder();
            StringBuilder sbValues = new StringBuilder();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (sbColumns.length() > 0) {
                    sbColumns.append(",");
                }
                sbColumns.append(entry.getKey());
                if (sbValues.length() > 0) {
                    sbValues.append(",");
                }
                sbValues.append("'");
                sbValues.append(entry.getValue().replace("'", "''"));
                sbValues.append("'");
            }
            sql += " (" + sbColumns + ") VALUES (" + sbValues + ");";
            final String err = mDb.raw(sql);
            // Read right after the insert and before finish(), so the rowid comes from this
            // statement. The string returned is that rowid, null if none was read, or raw()'s
            // error text when the insert failed.
            final List<HashMap<String, String>> ridList = err == null ? mDb.query("SELECT last_insert_rowid();") : null;
            String rid = err;
            if (ridList != null && !ridList.isEmpty()) {
                rid = ridList.get(0).get("last_insert_rowid()");
            }
            finish();
            return rid;
        }

        public void ins(List<HashMap<String, String>> data) {
            final String err = insert(data);
            log("err: " + err);
        }

        /**
         * Writes one multi-row VALUES list. Only the first map supplies column names, so every
         * later map must hold the same keys; each map's values are taken in its own iteration
         * order.
         */
        public String insert(List<HashMap<String, String>> data) {
            if (mDb == null || mTable == null || mTable.isEmpty() || data == null || data.isEmpty())
                return ERROR_DB_NOT_READY;
            final StringBuilder sbSql = new StringBuilder("INSERT INTO ");
            sbSql.append(mTable);
            StringBuilder sbColumns = new StringBuilder();
            StringBuilder sbValues = new StringBuilder();
            for (Map.Entry<String, String> entry : data.get(0).entrySet()) {
                if (sbColumns.length() > 0) {
                    sbColumns.append(",");
                }
                sbColumns.append(entry.getKey());
                if (sbValues.length() > 0) {
                    sbValues.append(",");
                }
                sbValues.append("'");
                sbValues.append(entry.getValue().replace("'", "''"));
                sbValues.append("'");
            }
            sbSql.append(" (");
            sbSql.append(sbColumns);
            sbSql.append(") VALUES (");
            sbSql.append(sbValues);
            sbSql.append(")");
            // Later rows reuse sbColumns for their values only; for example, two rows give INSERT
            // INTO t (a,b) VALUES ('1','2'),('3','4');
            for (int i = 1; i < data.size(); i++) {
                sbColumns = new StringBuilder();
                HashMap<String, String> item = data.get(i);
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    if (sbColumns.length() > 0) {
                        sbColumns.append(",");
                    }
                    sbColumns.append("'");
                    sbColumns.append(entry.getValue().replace("'", "''"));
                    sbColumns.append("'");
                }
                sbSql.append(",(");
                sbSql.append(sbColumns);
                sbSql.append(")");
            }
            sbSql.append(";");
            String result = mDb.raw(sbSql.toString());
            finish();
            return result;
        }

        /**
         * Sets every key in data to its quoted value. With no conditions, sort, limit or offset
         * the WHERE is left out and every row is changed.
         */
        public String update(HashMap<String, String> data) {
            if (mDb == null || mTable == null || mTable.isEmpty() || data == null || data.isEmpty())
                return ERROR_DB_NOT_READY;
            String sql = "UPDATE " + mTable + " SET ";
            StringBuilder sbColumns = new StringBuilder();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (sbColumns.length() > 0) {
                    sbColumns.append(",");
                }
                sbColumns.append(entry.getKey());
                sbColumns.append("=");
                sbColumns.append("'");
                sbColumns.append(entry.getValue().replace("'", "''"));
                sbColumns.append("'");
            }
            sql += sbColumns;
            sql += getWriteClause() + ";";
            String result = mDb.raw(sql);
            finish();
            return result;
        }
    }

    /**
     * Called by Query.finish() after each statement; does nothing when no helper exists.
     */
    private void close() {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.close();
            }
        }
    }

    /**
     * Returns the helper's rows, or null when the engine is not sqlite or no helper was created.
     */
    private List<HashMap<String, String>> query(String sql) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                return mSDbSQLiteHelper.query(sql);
            }
        }
        return null;
    }

    /**
     * One condition, rendered as column op 'value'. The fields are visible within the package, and
     * getConditionClause() may set op to AND on an opening-parenthesis marker.
     */
    public static class WhereClause {
        String column;
        String op;
        String val;

        public WhereClause(String column, String op, String val) {
            this.column = column;
            this.op = op;
            this.val = val;
        }

        /**
         * The two-argument form sets op to =.
         */
        public WhereClause(String column, String val) {
            this.column = column;
            this.op = "=";
            this.val = val;
        }
    }

    /**
     * A sort key; only a direction of exactly "desc" sorts descending.
     */
    public static class OrderClause {
        String column;
        String direction;

        public OrderClause(String column, String direction) {
            this.column = column;
            this.direction = direction;
        }

        public OrderClause(String column) {
            this.column = column;
            this.direction = "ASC";
        }
    }

    public SDbQuery(Context context, String dbName, int version, SOnDbEventHandler onDbEventHandler) {
        this(context, dbName, version, onDbEventHandler, "sqlite");
    }

    /**
     * The engine name is matched by engine(). An unsupported name leaves the helper null, so
     * queries return null and raw() returns ERROR_DB_NOT_READY.
     */
    public SDbQuery(Context context, String dbName, int version, SOnDbEventHandler onDbEventHandler, String engine) {
        mContext = context;
        mDbName = dbName;
        mVersion = version;
        mOnDbEventHandler = onDbEventHandler;
        engine(engine);
    }


    /**
     * This method and the other schema forwarders below pass straight to the helper and do nothing
     * when the engine is not sqlite or the helper is missing.
     */
    public void addTableColumn(String table, String definition) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.addTableColumn(table, definition);
            }
        }
    }

    public void alterTableColumn(String table, String definition) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.alterTableColumn(table, definition);
            }
        }
    }

    public void createIndex(String index, String table, String column) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.createIndex(index, table, column);
            }
        }
    }

    public void createTable(String table, String definition) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.createTable(table, definition);
            }
        }
    }

    public void dropTable(String table) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.dropTable(table);
            }
        }
    }

    /**
     * Matches dbType against SUPPORTED_DB without regard to case. A match replaces the helper with
     * a new one built from the constructor's settings and passes this as its owner. No match only
     * logs a warning and keeps the previous type and helper. dbType must not be null, because
     * toLowerCase() is called on it.
     */
    public void engine(String dbType) {
        for (String type : SUPPORTED_DB) {
            if (dbType.toLowerCase().equals(type)) {
                mDbType = type;
                mSDbSQLiteHelper = new SDbSQLiteHelper(
                        mContext,
                        this,
                        mDbName,
                        mVersion,
                        mOnDbEventHandler);
                return;
            }
        }
        Log.w(TAG, "DO NOT SUPPORT DB " + dbType);
    }

    public void initialData(String table, String definition, String data) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.initialData(table, definition, data);
            }
        }
    }

    /**
     * Returns the helper's exec() result, or ERROR_DB_NOT_READY when there is no helper.
     */
    public String raw(String sql) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                return mSDbSQLiteHelper.exec(sql);
            }
        }
        return ERROR_DB_NOT_READY;
    }

    public void renameTable(String table, String newTableName) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.renameTable(table, newTableName);
            }
        }
    }

    public void renameTableColumn(String table, String column, String newColumnName) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.renameTableColumn(table, column, newColumnName);
            }
        }
    }

    /**
     * Each call returns a fresh Query with no stored state, so conditions never carry over between
     * tables; every Query shares this object's helper.
     */
    public Query table(String table) {
        return new Query(this, table);
    }
}
