package com.velsadex.slib.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Method;

public class SDbQueryTest {
    private static String sql(SDbQuery.Query q) throws Exception {
        Method m = SDbQuery.Query.class.getDeclaredMethod("getConditionClause");
        m.setAccessible(true);
        return (String) m.invoke(q);
    }

    private static SDbQuery.Query q() {
        return new SDbQuery.Query(null, "t");
    }

    @Test
    public void andGroupsAreWrappedAndOrGroupsJoined() throws Exception {
        assertEquals(" WHERE (a = '1' AND b = '2') OR c = '3'",
                sql(q().where("a", "=", "1").where("b", "=", "2").orWhere("c", "=", "3")));
    }

    @Test
    public void parenthesisJoinsWithAndAfterTextOnly() throws Exception {
        assertEquals(" WHERE id > '2' AND (level = '1' OR level = '2')",
                sql(q().where("id", ">", "2").parenthesisOpen().where("level", "=", "1")
                        .orWhere("level", "=", "2").parenthesisClose()));
        assertEquals(" WHERE ((flag != '-' AND flag != '!') OR flag IS NULL) ORDER BY `created_at` DESC",
                sql(q().parenthesisOpen().where("flag", "!=", "-").where("flag", "!=", "!")
                        .orWhere("flag", "IS", null).parenthesisClose().orderBy("created_at", "desc")));
    }

    @Test
    public void valuesAreQuotedAndRawTextKept() throws Exception {
        assertEquals(" WHERE (c = 'it''s' AND id > 2) LIMIT 5 OFFSET 10",
                sql(q().where("c", "=", "it's").where("id > 2").limit(5).offset(10)));
    }
}
