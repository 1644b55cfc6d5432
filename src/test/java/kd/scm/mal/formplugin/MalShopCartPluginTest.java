/*
 * Drives the older shopping cart form through a stub host, loading JSON fixtures into an in-memory
 * store before logging in and opening the cart. Tests act through host commands such as row
 * selection, field edits, operations, dialog returns and clicks. They then read the form model or
 * query the store to check what was saved. Some tests load extra records into the store or delete
 * records, and then reopen or refresh the cart so that it reloads its lines from the changed data.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * 购物车（旧版）：打开（京东与自营）、改数量、删除当前行、结算（分来源）、沟通、采购方案（保存、查看、删除、载入购物车）、常买、链接与搜索
 */
public class MalShopCartPluginTest {

    /**
     * Reused to reopen the cart after a test changes the store, so that the form reloads its
     * lines.
     */
    private static final String CART = "open mal_shopcart opentype=NewWindow";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "data detail.json", "data oldcart.json", "login 2 100", CART);
    }

    /**
     * Reads a field of the cart grid at the given row from the current view's model.
     */
    private Object value(String field, int row) {
        return host.view().getModel().getValue(field, row);
    }

    @Test
    public void opensJdThenOwnLinesWithLivePriceAndStock() {
        // The fixture yields four lines with the JD goods first. The price shown for row 1, 25,
        // matches the price stored on bill 3101.
        assertEquals(4, host.view().getModel().getEntryRowCount("cart_entryentity"));
        assertEquals("100012043978", value("cart_goods", 0));
        assertEquals("有货", value("cart_stock_qty", 0));
        assertEquals("25", value("cart_price", 1).toString());
        assertEquals("[query mal_shopcartbill] {taxprice=25}\n", host.run("query mal_shopcartbill taxprice id = 3101"));
    }

    @Test
    public void quantityTotalsAndDeleteCurrentRow() {
        // Setting row 2's quantity to 4 brings the selected amount to 100.
        host.run("row cart_entryentity 2", "set cart_qty 4 2");
        assertEquals("100", host.view().getModel().getValue("cart_select_amount").toString());
        // Deleting the current row first asks for confirmation, and answering Yes removes bill
        // 3102 from the store.
        String out = host.run("row cart_entryentity 3", "op deletecurrow", "confirm Yes");
        assertTrue(out, out.contains("confirm YesNo: 是否删除当前商品？"));
        assertEquals("", host.run("query mal_shopcartbill id id = 3102"));
    }

    @Test
    public void quantityChangeSavesTheAmountTheRowShows() {
        // Goods 1031 lists a price of 12, but its pool entry and its cart line both hold 11.8. The
        // checks below show that the pool price is the one used.
        Store.loadJson("{\"pbd_goods\": [{\"id\": 1031, \"number\": \"G1031\", \"name\": \"签字笔\", \"source\": \"1\", \"status\": \"C\", \"enable\": \"1\", \"taxprice\": 12}],"
                + " \"pmm_prodpool\": [{\"id\": 2031, \"goods\": 1031, \"mallstatus\": \"B\", \"salestatus\": \"A\", \"taxprice\": 11.8}],"
                + " \"mal_shopcartbill\": [{\"id\": 3301, \"person\": 2, \"org\": 100, \"goods\": 1031, \"goodsource\": \"1\", \"supplier\": 701, \"qty\": 2, \"taxprice\": 11.8, \"billdate\": \"2026-11-01\"}]}");
        // Row 4 is the added 1031 line. Selecting it again after the refresh makes it the row that
        // checkout takes.
        host.run(CART, "row cart_entryentity 4", "set cart_qty 5 4", "op refreshcart", "row cart_entryentity 4");
        // The saved amount is 5 × 11.8 = 59, not 5 × 12 = 60, and checkout receives the same 59.0.
        assertEquals("[query mal_shopcartbill] {taxprice=11.8, taxamount=59}\n", host.run("query mal_shopcartbill taxprice,taxamount id = 3301"));
        String out = host.run("op acount");
        assertTrue(out, out.contains("param_amount=59.0,"));
    }

    @Test
    public void checkoutIsPerSourceAndChatOnlyForOwnGoods() {
        // Rows 0 and 1 mix a JD line with an own-mall line, and checkout rejects the mix.
        String out = host.run("select cart_entryentity 0 1", "op acount");
        assertTrue(out, out.endsWith("message: 来源自建商城和京东商城的商品需分别结算。\n"));
        Object ordered = value("cart_pk", 1);
        out = host.run("row cart_entryentity 1", "op acount");
        assertTrue(out, out.contains("showForm mal_makeorder NewWindow {fromCart=true, param_amount=50, slectProd=[{"));
        // The ordered bill is deleted before the order form reports success, so the refreshed cart
        // drops to three lines.
        Store.delete("mal_shopcartbill", ordered);
        host.run("return {\"sucessMakeOrder\":true}");
        assertEquals(3, host.view().getModel().getEntryRowCount("cart_entryentity"));
        // Each switch makes the cart the current view again after another form opened. Row 0 is
        // the JD line, so checkout opens the JD order form and the chat request is refused.
        out = host.run("switch mal_shopcart", "row cart_entryentity 0", "op acount", "switch mal_shopcart", "op wechat");
        assertTrue(out, out.contains("showForm mal_jdmakeorder NewWindow"));
        assertTrue(out, out.endsWith("message: 第三方商城暂不支持发起客服沟通。\n"));
    }

    @Test
    public void schemeSaveShowDeleteAndLoadIntoTheCart() {
        String out = host.run("row cart_entryentity 2", "op save_purscheme", "return {\"name\":\"自营方案\"}");
        assertTrue(out, out.contains("successNotification: 保存采购方案成功。"));
        // Stripping non-digits from the query output leaves only the scheme id, which the click
        // then opens as a one-line view.
        String id = host.run("query mal_purscheme id name = 自营方案").replaceAll("\\D", "");
        host.run("click " + id);
        assertEquals(1, host.view().getModel().getEntryRowCount("cart_entryentity"));
        host.run("op delscheme");
        assertEquals("", host.run("query mal_purscheme id name = 自营方案"));
        // After the scheme is deleted, row 1 is added to often-buy and scheme 0 is loaded. The
        // unfiltered query then prints a single bill: goods 1001 with quantity 2.
        host.run("row cart_entryentity 1", "op add2oftenbuy", "op purscheme", "return 0");
        assertEquals("[query mal_shopcartbill] {goods=1001, qty=2}\n", host.run("query mal_shopcartbill goods,qty"));
    }

    @Test
    public void schemeLoadedIntoTheCartShowsTheStock() {
        // The extra fixture supplies the scheme, and the loaded line must show its stock of 200
        // instead of a blank.
        host.run("data cart_more.json", "op purscheme", "return 0");
        assertEquals("1023", value("cart_goods", 0));
        assertEquals("200", value("cart_stock_qty", 0));
    }

    @Test
    public void jdLinesAreSavedAsAScheme() {
        String out = host.run("row cart_entryentity 0", "op save_purscheme", "return {\"name\":\"京东方案\"}");
        assertTrue(out, out.contains("successNotification: 保存采购方案成功。"));
    }

    @Test
    public void freshLineOfGoodsTakenOffTheShelfIsNotPreselected() {
        // Adds goods 1002 from the home search list, then sets its pool entry's mallstatus to A
        // before reopening. The new line appears as row 4 yet stays unselected.
        host.run("open mal_home_card customfilter={\"opentype\":\"NewWindow\"}", "select search_entryentity0 1", "click add_cart_btn-0");
        Store.loadJson("{\"pmm_prodpool\": [{\"id\": 2002, \"goods\": 1002, \"mallstatus\": \"A\", \"salestatus\": \"A\"}]}");
        host.run(CART);
        assertEquals("G1002", value("cart_number", 4));
        assertEquals(0, ((EntryGrid) host.view().getControl("cart_entryentity")).getEntryState().getSelectedRows().length);
    }

    @Test
    public void oftenBuyRefusesOffShelfGoodsAndShowsTheSavedOnes() {
        // Switching to the often-buy view and refreshing must not raise an error.
        assertTrue(!host.run("click oftenbuyflex", "op refreshcart").contains("error:"));
        host.run("click mycartflex");
        String out = host.run("row cart_entryentity 3", "op add2oftenbuy");
        // Row 3 holds G1003, which the refusal message lists by goods number.
        assertTrue(out, out.endsWith("message: 选择的商品部分已下架或供应商已被冻结，请联系商家或管理员。 | 商品编码：\nG1003\n"));
        host.run("row cart_entryentity 2", "op add2oftenbuy", "op oftenbuy");
        assertEquals("1001", value("cart_goods", 0));
        // After row 2's goods are added, the often-buy view shows goods 1001 first, and its tab
        // label carries the ☜ mark.
        assertEquals("我的常买 ☜", host.view().getModel().getValue("myoften"));
    }

    @Test
    public void linkOpensTheDetailAndSearchOpensTheList() {
        String out = host.run("link cart_entryentity cart_name 1", "switch mal_shopcart", "search searchap 纸");
        // The link passes the goods id and uses the goods name as the caption, while the search
        // opens the list over the name and number fields.
        assertTrue(out, out.contains("showForm mal_productdetail MainNewTabPage caption=A4纸 {productSelfId=1001}"));
        assertTrue(out, out.contains("showForm mal_searchlist NewWindow {searchText=纸, searchFields=[name, number]}"));
    }
}
