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
 * 预置数据脚本工具：密码、选择数据、一键生成脚本、校验 KSQL、查看数据、KSQL 翻译
 */
public class MalKSQLExpPluginTest {

    private Host host;

    @Before
    public void setUp() {
        System.setProperty("MAL_KSQL_PWDSTR", "secret");
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data ksqldemo.json", "sql ksqldemo.sql", "login 2 100", "open mal_ksqlexp");
    }

    @After
    public void tearDown() {
        System.clearProperty("MAL_KSQL_PWDSTR");
    }

    @Test
    public void wrongPasswordStopsEveryButton() {
        String out = host.run("set entity 601", "set sqlpwdstr guess", "click btnselectdata", "click translate");
        assertTrue(out, out.endsWith("[mal_ksqlexp] errorNotification: password error\n[mal_ksqlexp] errorNotification: password error\n"));
    }

    @Test
    public void pickedRecordsOfTheEntityComeBackAsIds() {
        String out = host.run("set sqlpwdstr secret", "set entity 601", "click btnselectdata", "show");
        assertTrue(out, out.contains("showForm mal_selectdata Modal {entityid=mal_ksqldemo}"));
        assertTrue(out, out.contains("customControlMetas [{columns=[{id=billno, key=billno, name=billno}, {id=content, key=content, name=content}, "
                + "{id=amount, key=amount, name=amount}, {id=id, key=id, name=主键}], id=entryentity}]"));
        assertTrue("newest first", out.contains("entryentity[0] {id=103, seq=0, billno=KD-003"));
        out = host.run("select entryentity 1 2", "click btnok");
        assertTrue(out, out.endsWith("[mal_selectdata] returnDataToParent 102,101\n[mal_selectdata] close\n[mal_ksqlexp] setValue id = 102,101\n"));
    }

    @Test
    public void pickingWithoutEntityAsksForIt() {
        String out = host.run("set sqlpwdstr secret", "click btnselectdata");
        assertEquals("[mal_ksqlexp] setValue sqlpwdstr = secret\n[mal_ksqlexp] tipNotification: 请选择实体对象。\n", out);
    }

    @Test
    public void oneKeyWritesDeleteAndInsertForEveryTableOfTheChosenRecords() {
        String out = host.run("set sqlpwdstr secret", "set entity 601", "set id 101", "click onekey");
        assertTrue(out, out.contains("DELETE FROM t_mal_ksqldemo WHERE FID = 101;\nINSERT INTO t_mal_ksqldemo("));
        assertTrue("time of day kept", out.contains("{ts'2026-12-01  09:30:00'}"));
        assertTrue(out, out.contains("DELETE FROM t_mal_ksqldemoentry WHERE FENTRYID = 201;"));
        assertTrue(out, out.contains("DELETE FROM t_mal_ksqldemosubentry WHERE FDETAILID = 301;"));
        assertTrue(out, out.contains("DELETE FROM t_mal_ksqldemo_a WHERE FID = 101;"));
        assertTrue(out, out.contains("DELETE FROM t_mal_ksqldemo_l WHERE FID = 101 and FLOCALEID = 'zh_CN';"));
        assertTrue(out, out.contains("DELETE FROM t_mal_ksqldemo_tags WHERE FPKID = 901;"));
        assertFalse("not chosen", out.contains("KD-003") || out.contains("302"));
    }

    @Test
    public void checkReportsEachBadStatementAndPassesAGoodScript() {
        String out = host.run("set sqlpwdstr secret", "set entity 601", "code ksqltext ksql_bad.sql", "click check");
        assertTrue(out, out.contains("tipNotification: please check ‘FID’ dataType\n"));
        assertTrue(out, out.contains("table:t_mal_ksqlnew column:fdate must be null\n"));
        assertTrue(out, out.contains("table:t_mal_ksqlnew column:fqty can not be null"));
        out = host.run("code ksqltext ksql_ok.sql", "click check");
        assertTrue(out, out.endsWith("tipNotification: check success!\n"));
    }

    @Test
    public void detailShowsOneBillOrAListOfTheIds() {
        String out = host.run("set sqlpwdstr secret", "set entity 601", "set id 101", "click detail", "show billno");
        assertTrue(out, out.contains("showForm mal_ksqldemo Modal pkId=101 {}\n[mal_ksqldemo] billno = KD-001\n"));
        out = host.run("close", "set id 101,102", "click detail");
        assertTrue(out, out.contains("showForm Modal list=mal_ksqldemo filter=[id in [101, 102]] {}"));
    }

    @Test
    public void detailWithoutEntityOpensNothing() {
        String out = host.run("set sqlpwdstr secret", "set id 101", "click detail");
        assertTrue(out, out.endsWith("tipNotification: 请选择实体对象。\n"));
    }

    @Test
    public void translateOpensTheKsqlTranslator() {
        String out = host.run("set sqlpwdstr secret", "click translate");
        assertTrue(out, out.contains("showForm bos_frame_ksqltrans Modal caption=KSQL翻译工具 {}"));
    }
}
