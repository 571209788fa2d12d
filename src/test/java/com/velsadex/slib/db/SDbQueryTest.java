/*
 * Tests how SDbQuery.Query builds its WHERE, ORDER, LIMIT and OFFSET text, and how queries behave
 * on a real SQLite table. Clause text is read through reflection from a query with a null first
 * argument, which is only built and never run. The database tests create table t with a unique
 * column n holding 1 to 3, then check insert, count, update and delete against it.
 */
package com.velsadex.slib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SDbQueryTest {
    private static String sql(SDbQuery.Query q) throws Exception {
        // getConditionClause is private, so it is made accessible before it is called.
        Method m = SDbQuery.Query.class.getDeclaredMethod("getConditionClause");
        m.setAccessible(true);
        return (String) m.invoke(q);
    }

    private static SDbQuery.Query q() {
        return new SDbQuery.Query(null, "t");
    }

    /** A database whose table t holds the rows n = 1, 2 and 3, n being unique. */
    private static SDbQuery db() {
        // The handler creates table t when the database is first made; onUpgrade does nothing
        // since the version stays 1.
        SDbQuery db = new SDbQuery(RuntimeEnvironment.getApplication(), "q.db", 1, new SOnDbEventHandler() {
            public void onCreate(SDbQuery q) { q.createTable("t", "id INTEGER PRIMARY KEY, n int UNIQUE"); }
            public void onUpgrade(SDbQuery q, int o, int n) {}
        });
        // Values go in as strings; SQLite stores them under the column's int type.
        for (int n = 1; n <= 3; n++) db.table("t").insert(row("" + n));
        return db;
    }

    private static HashMap<String, String> row(String n) {
        HashMap<String, String> row = new HashMap<>();
        row.put("n", n);
        return row;
    }

    @Test
    public void andGroupsAreWrappedAndOrGroupsJoined() throws Exception {
        // Consecutive where calls are wrapped in parentheses when an OR follows them, so AND binds
        // first as SQL would anyway.
        assertEquals(" WHERE (a = '1' AND b = '2') OR c = '3'",
                sql(q().where("a", "=", "1").where("b", "=", "2").orWhere("c", "=", "3")));
    }

    @Test
    public void parenthesisJoinsWithAndAfterTextOnly() throws Exception {
        assertEquals(" WHERE id > '2' AND (level = '1' OR level = '2')",
                sql(q().where("id", ">", "2").parenthesisOpen().where("level", "=", "1")
                        .orWhere("level", "=", "2").parenthesisClose()));
        // A group that opens the clause needs no AND before it. orWhere with null is expected to
        // render as IS NULL, and "desc" comes out uppercase with the column in backticks.
        assertEquals(" WHERE ((flag != '-' AND flag != '!') OR flag IS NULL) ORDER BY `created_at` DESC",
                sql(q().parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!")
                        .orWhere("flag", "IS", null).parenthesisClose().orderBy("created_at", "desc")));
    }

    @Test
    public void valuesAreQuotedAndRawTextKept() throws Exception {
        // The single quote in it's is doubled. The one-argument where is inserted raw and
        // unquoted. Limit and offset follow the conditions.
        assertEquals(" WHERE (c = 'it''s' AND id > 2) LIMIT 5 OFFSET 10",
                sql(q().where("c", "=", "it's").where("id > 2").limit(5).offset(10)));
    }

    @Test
    public void groupsAfterAClosingParenthesisAreJoined() throws Exception {
        assertEquals(" WHERE id > '2' AND (level = '1' OR level = '2') OR id = '5'",
                sql(q().where("id", ">", "2").parenthesisOpen().where("level", "=", "1")
                        .orWhere("level", "=", "2").parenthesisClose().orWhere("id", "=", "5")));
        // A lone condition inside parentheses is not wrapped again, and a where after the closing
        // parenthesis is joined with AND.
        assertEquals(" WHERE (a = '1') AND b = '2'",
                sql(q().parenthesisOpen().where("a", "=", "1").parenthesisClose().where("b", "=", "2")));
    }

    @Test
    public void failedInsertGivesNoRowid() {
        // n is UNIQUE, so inserting 3 again fails. Its return must not be "3", which would look
        // like a successful insert.
        assertNotEquals("3", db().table("t").insert(row("3")));
    }

    @Test
    public void countIgnoresThePageOffset() {
        // Three rows despite offset 1 and limit 1, so count must drop the paging.
        assertEquals(3, db().table("t").offset(1).limit(1).count("id"));
    }

    @Test
    public void updateAndDeleteKeepLimitAndSort() {
        SDbQuery db = db();
        SDbQuery.Query q = db.table("t").where("n", ">", "1");
        // Sorted ascending among n > 1, the first row is n = 2.
        assertEquals("2", q.orderBy("n", "asc").first().get("n"));
        // Under the first-row limit only n = 2 becomes 9, leaving 1, 3 and 9. Had both rows
        // changed, UNIQUE would reject it and the checks below would fail.
        assertNull(q.update(row("9")));
        // Sorted descending with limit 1, only 9 is deleted, leaving 1 and 3, which gives a count
        // of 2 and a max of 3.
        assertNull(db.table("t").orderBy("n", "desc").limit(1).delete());
        assertEquals(2, db.table("t").count("id"));
        assertEquals(3, db.table("t").max("n"));
    }
}
