/*
 * Checks the browsing-history list by scripting a Host. Each test starts from a fresh host loaded
 * with home.json and the login command "2 100". It then runs list, link and operation commands and
 * asserts on the text that run returns. The delete test's leftover row belongs to user 3, so user
 * 2's rows are the ones shown and removed.
 */
package kd.scm.mal.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 浏览记录列表：当前用户的记录与商品状态、打开商品、全部删除
 */
public class MalProdBrowsingHistoryListPluginTest {

    private Host host;

    @Before
    public void setUp() {
        // The PrintStream wraps a stream nobody keeps, so echoed output is dropped; assertions use
        // the string host.run returns.
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "login 2 100");
    }

    @Test
    public void listsMyHistoryWithGoodsStatus() {
        String out = host.run("open mal_browsinghistory_list");
        // The whole block must appear as one piece, so the row count, the row order and each
        // status (empty for rows 0 and 4) are all pinned.
        assertTrue(out, out.contains("list mal_browsinghistory: 5 rows\n"
                + "[mal_browsinghistory_list] row 0 {goods.number=100012043978, goods.name=笔记本电脑, goodsstatus=}\n"
                + "[mal_browsinghistory_list] row 1 {goods.number=G1004, goods.name=文件柜, goodsstatus=2}\n"
                + "[mal_browsinghistory_list] row 2 {goods.number=G1003, goods.name=订书机, goodsstatus=3}\n"
                + "[mal_browsinghistory_list] row 3 {goods.number=G1002, goods.name=签字笔, goodsstatus=1}\n"
                + "[mal_browsinghistory_list] row 4 {goods.number=G1001, goods.name=A4纸, goodsstatus=}\n"));
    }

    @Test
    public void selfGoodsWithoutStockIsSaleableWhenInventoryIsUnlimited() {
        // Loading the new-version data after setUp's home.json is what, per the test name, makes
        // G1002's status empty instead of 1.
        host.run("data home_newversion.json");
        String out = host.run("open mal_browsinghistory_list");
        assertTrue(out, out.contains("row 3 {goods.number=G1002, goods.name=签字笔, goodsstatus=}"));
    }

    @Test
    public void goodsOpensOldDetailPage() {
        // Switching back to the list is needed between the links, so the second link is clicked on
        // the list and not on the detail page the first one opened.
        String out = host.run("open mal_browsinghistory_list", "link billlistap goods.name 0", "switch mal_browsinghistory_list",
                "link billlistap goods.name 4");
        // Row 0 opens the detail page by JD SKU, while row 4 (G1001) passes its own goods id 1001.
        assertTrue(out, out.contains("showForm mal_productdetail MainNewTabPage caption=笔记本电脑 {productJdSku=100012043978}"));
        assertTrue(out, out.contains("showForm mal_productdetail MainNewTabPage caption=A4纸 {productSelfId=1001}"));
    }

    @Test
    public void newMallVersionSetsCaptionAndOpensNewDetailPage() {
        host.run("data home_newversion.json");
        // The showType given at open carries over: the detail page opens as NewWindow and also
        // gets productsource=1.
        String out = host.run("open mal_browsinghistory_list showType=NewWindow", "link billlistap goods.name 4");
        assertTrue(out, out.contains("executeClientCommand setCaption [浏览记录]"));
        assertTrue(out, out.contains("showForm mal_newproductdetail NewWindow caption=A4纸 {productSelfId=1001, productsource=1}"));
    }

    @Test
    public void deleteAllClearsOnlyMyHistory() {
        String out = host.run("open mal_browsinghistory_list", "op deleteall");
        // The list is refreshed after deleteall, so its 0-row listing is the last output.
        assertTrue(out, out.endsWith("list mal_browsinghistory: 0 rows\n"));
        // Only user 3's row survives, so deleteall removes the logged-in user's history and nobody
        // else's.
        assertEquals("[query mal_browsinghistory] {user=3, goods=1001}\n", host.run("query mal_browsinghistory user,goods"));
    }
}
