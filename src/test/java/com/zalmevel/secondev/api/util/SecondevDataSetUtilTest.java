/*
 * Tests SecondevDataSetUtil end to end against a SapiServer on a loopback port that serves group a
 * as MYSQL and group b as ORACLE. The static block builds the server and the Spring context once,
 * so all tests and main share one util and the same group data. The tests check group lookup by
 * source type, parameter binding and error reporting of plain SQL runs, and that rows written in
 * transaction t appear only once committed. main needs the transaction test to create table tx
 * first.
 */
package com.zalmevel.secondev.api.util;

import static com.zalmevel.ebuilder.datasource.api.enums.SourceType.MYSQL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zalmevel.ebuilder.datasource.api.entity.SqlParamEntity;
import com.zalmevel.loom.admittance.util.SapiServer;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.client.HttpServerErrorException;

public class SecondevDataSetUtilTest {
    private static final SecondevDataSetUtil util;

    static {
        // The property is set before the context is built so sapi.url resolves to the port the
        // server bound; 0 asks for any free port.
        System.setProperty("sapi.url", "http://127.0.0.1:" + SapiServer.start(0, Map.of("a", "MYSQL", "b", "ORACLE")));
        util = new AnnotationConfigApplicationContext("com.zalmevel").getBean(SecondevDataSetUtil.class);
    }

    /** The README's example. */
    public static void main(String[] args) {
        System.out.println(util.getDataGroups("MYSQL"));
        new SecondevDataSetUtilTest().executeSqlWithTransKeepsOnlyCommittedRows();
        // With rows 2 and 3 left in tx, binding 2 to the ? returns only the row with id 3.
        System.out.println(util.executeSql(MYSQL, "a", "select * from tx where id > ?", List.of(new SqlParamEntity(2))));
        System.exit(0);
    }

    @Test
    public void getDataGroupsAnswersOnlyTheAskedSourceType() {
        assertEquals("{data=[\"b\"]}", util.getDataGroups("ORACLE").toString());
    }

    @Test
    public void executeSqlBindsParamsRunsWithoutThemAndThrowsOnBadSql() {
        util.executeSql(MYSQL, "a", "create table t(id int, name varchar(9))", List.of());
        // The params bind in list order, 1 to the first ? and "x" to the second.
        util.executeSql(MYSQL, "a", "insert into t values(?, ?)", List.of(new SqlParamEntity(1), new SqlParamEntity("x")));
        assertEquals("{data=[{\"ID\":1,\"NAME\":\"x\"}]}", util.executeSql(MYSQL, "a", "select * from t", null).toString());
        // A failed statement reaches the caller as HttpServerErrorException, that is a 5xx answer.
        assertThrows(HttpServerErrorException.class, () -> util.executeSql(MYSQL, "a", "select * from missing", null));
    }

    @Test
    public void executeSqlWithTransKeepsOnlyCommittedRows() {
        util.executeSqlWithTrans(MYSQL, "a", "create table tx(id int)", null, "t", true, null, null);
        // The last flag rolls this insert back, so row 1 never shows up in tx.
        util.executeSqlWithTrans(MYSQL, "a", "insert into tx values(1)", null, "t", null, null, true);
        util.executeSqlWithTrans(MYSQL, "a", "insert into tx values(2)", null, "t", true, null, null);
        // Row 2 is still uncommitted in transaction t, so a plain run outside it sees no rows.
        assertEquals("{data=[]}", util.executeSql(MYSQL, "a", "select id from tx", null).toString());
        // The commit flag commits rows 2 and 3 together.
        util.executeSqlWithTrans(MYSQL, "a", "insert into tx values(3)", null, "t", null, true, null);
        assertEquals("{data=[{\"ID\":2},{\"ID\":3}]}", util.executeSql(MYSQL, "a", "select id from tx order by id", null).toString());
    }
}
