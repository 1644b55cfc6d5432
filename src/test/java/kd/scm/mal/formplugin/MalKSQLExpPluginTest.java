/*
 * Tests the preset-data script tool on the mall's own entities. setUp sets the MAL_KSQL_PWDSTR
 * system property that the typed password must match, loads data and opens mal_ksqlexp. tearDown
 * clears the property again. An entity is chosen by id (601 demo, 602 mal_tab, 603 mal_purscheme)
 * before records are picked, DELETE/INSERT scripts are generated, statements are checked, records
 * are viewed or the translator is opened.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 预置数据脚本工具（商城自己的实体）：密码、选择数据、一键生成脚本、校验 KSQL、查看数据、KSQL 翻译
 */
public class MalKSQLExpPluginTest {

    private Host host;

    @Before
    public void setUp() {
        // The typed sqlpwdstr value is compared with this property.
        System.setProperty("MAL_KSQL_PWDSTR", "secret");
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data ksql_mall.json", "login 2 100", "open mal_ksqlexp");
    }

    @After
    public void tearDown() {
        System.clearProperty("MAL_KSQL_PWDSTR");
    }

    @Test
    public void wrongPasswordStopsEveryButton() {
        // While the typed password does not match, both the select and the translate buttons stop
        // with the same error.
        String out = host.run("set entity 602", "set sqlpwdstr guess", "click btnselectdata", "click translate");
        assertTrue(out, out.endsWith("[mal_ksqlexp] errorNotification: password error\n[mal_ksqlexp] errorNotification: password error\n"));
    }

    @Test
    public void pickedRecordsOfTheEntityComeNewestFirstAndBackAsIds() {
        // A new scheme is saved first, so it gets a generated id and is listed above the loaded
        // schemes, newest first.
        host.run("open mal_purscheme", "set name 新方案", "op save", "close", "switch mal_ksqlexp");
        String out = host.run("set sqlpwdstr secret", "set entity 603", "click btnselectdata", "show");
        assertTrue(out, out.contains("showForm mal_selectdata Modal {entityid=mal_purscheme}"));
        assertTrue("saved now, newest first", out.contains("entryentity[0] {id=1000") && out.contains("name=新方案"));
        assertTrue(out, out.contains("entryentity[1] {id=4102, seq=0, number=FA-2"));
        // Rows 1 and 2 are picked and returned as the comma-joined string 4102,4101, in list
        // order, into the id field.
        out = host.run("select entryentity 1 2", "click btnok");
        assertTrue(out, out.endsWith("[mal_selectdata] returnDataToParent 4102,4101\n[mal_selectdata] close\n[mal_ksqlexp] setValue id = 4102,4101\n"));
    }

    @Test
    public void pickingWithoutEntityAsksForIt() {
        // Without an entity, the tool asks for one and opens nothing.
        String out = host.run("set sqlpwdstr secret", "click btnselectdata");
        assertEquals("[mal_ksqlexp] setValue sqlpwdstr = secret\n[mal_ksqlexp] tipNotification: 请选择实体对象。\n", out);
    }

    @Test
    public void oneKeyExportsLoadedAndSavedRowsWithTheirEntries() {
        // A filter is saved on mal_tab 21 first, so the export carries the saved filter as JSON.
        host.run("open mal_tab pkId=21", "filter filtergrid confirmorder = 1", "op save", "close", "switch mal_ksqlexp");
        String out = host.run("set sqlpwdstr secret", "set entity 602", "set id 21", "click onekey");
        // Each record is deleted by FID before it is inserted, so running the script twice does
        // not duplicate rows.
        assertTrue(out, out.contains("DELETE FROM t_mal_tab WHERE FID = 21;\nINSERT INTO t_mal_tab("));
        assertTrue(out, out.contains("{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"confirmorder\",\"value\":[\"1\"]}]}"));
        // For scheme 4101, its entry row 41011 is also deleted, by FENTRYID. Scheme 4102 was not
        // chosen, so neither it nor its entry appears.
        out = host.run("set entity 603", "set id 4101", "click onekey");
        assertTrue(out, out.contains("DELETE FROM t_mal_purscheme WHERE FID = 4101;"));
        assertTrue(out, out.contains("DELETE FROM t_mal_purschemeentry WHERE FENTRYID = 41011;"));
        assertFalse("not chosen", out.contains("4102") || out.contains("41021"));
    }

    @Test
    public void emptyBaseDataIsExportedAsZeroAndPassesTheCheck() {
        String out = host.run("set sqlpwdstr secret", "set entity 603", "set id 4101", "click onekey", "click check");
        // Empty references are written as 0 or NULL and empty text as a single space, and the
        // check still passes.
        assertTrue(out, out.contains("VALUES (4101,{ts'2026-11-01  09:00:00'},' ',0,NULL,' ',2,'FA-1','办公');"));
        assertTrue(out, out.endsWith("tipNotification: check success!\n"));
    }

    @Test
    public void oneKeyWritesEveryTableKindOfAnEntity() {
        // The demo entity covers a main table, a sub-entry keyed by FDETAILID, an _a table, an _l
        // table deleted per locale and a multi-value table whose rows take FID, FBASEDATAID and
        // FPKID.
        String out = host.run("data ksqldemo.json", "set sqlpwdstr secret", "set entity 601", "set id 101", "click onekey");
        assertTrue(out, out.contains("DELETE FROM t_mal_ksqldemo WHERE FID = 101;\nINSERT INTO t_mal_ksqldemo("));
        // Datetime fields keep the time of day, not just the date.
        assertTrue("time of day kept", out.contains("{ts'2026-12-01  09:30:00'}"));
        assertTrue(out, out.contains("DELETE FROM t_mal_ksqldemosubentry WHERE FDETAILID = 301;"));
        assertTrue(out, out.contains("DELETE FROM t_mal_ksqldemo_a WHERE FID = 101;"));
        assertTrue(out, out.contains("DELETE FROM t_mal_ksqldemo_l WHERE FID = 101 and FLOCALEID = 'zh_CN';"));
        assertTrue(out, out.contains("INSERT INTO t_mal_ksqldemo_tags(FID,FBASEDATAID,FPKID) VALUES (101,5001,"));
    }

    @Test
    public void checkReportsEachBadStatementAndPassesAGoodScript() {
        // A bad script yields one message per faulty statement: a wrong FID data type, a column
        // that must be null and a column that cannot be null.
        String out = host.run("set sqlpwdstr secret", "set entity 602", "code ksqltext ksql_bad.sql", "click check");
        assertTrue(out, out.contains("please check ‘FID’ dataType"));
        assertTrue(out, out.contains("table:t_mal_ksqlnew column:fdate must be null\n"));
        assertTrue(out, out.contains("table:t_mal_ksqlnew column:fqty can not be null"));
        out = host.run("code ksqltext ksql_ok.sql", "click check");
        assertTrue(out, out.endsWith("tipNotification: check success!\n"));
    }

    @Test
    public void detailShowsOneRecordOrAListOfTheIds() {
        // One id opens that record's form, while several comma-separated ids open a list filtered
        // with id in.
        String out = host.run("set sqlpwdstr secret", "set entity 603", "set id 4101", "click detail", "show name");
        assertTrue(out, out.contains("showForm mal_purscheme Modal pkId=4101 {}\n[mal_purscheme] name = 办公\n"));
        out = host.run("close", "set id 4101,4102", "click detail");
        assertTrue(out, out.contains("showForm Modal list=mal_purscheme filter=[id in [4101, 4102]] {}"));
    }

    @Test
    public void detailWithoutEntityOpensNothing() {
        String out = host.run("set sqlpwdstr secret", "set id 4101", "click detail");
        assertTrue(out, out.endsWith("tipNotification: 请选择实体对象。\n"));
    }

    @Test
    public void translateOpensTheKsqlTranslator() {
        // Opens the platform's KSQL translation form as a modal.
        String out = host.run("set sqlpwdstr secret", "click translate");
        assertTrue(out, out.contains("showForm bos_frame_ksqltrans Modal caption=KSQL翻译工具 {}"));
    }
}
