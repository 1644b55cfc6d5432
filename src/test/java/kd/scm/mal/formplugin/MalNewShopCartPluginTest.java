/*
 * Drives the new shopping cart form through the stub host. The cart fixtures are loaded and a user
 * is logged in before each test, and most tests then open the cart. The tests check grouping and
 * row order, totals of selected rows, quantity and ladder price rules, org switching, deleting and
 * clearing unavailable goods, and checkout validation. They also cover purchase schemes,
 * often-bought goods, delivery address and row links. Results are read from the view model of the
 * current form or from queries against mal_shopcartbill.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 购物车（新版）：打开、选中合计、全选与组内全选、改数量、分组与组织、删除、清除失效商品、结算、采购方案、常买、收货地址、行链接
 */
public class MalNewShopCartPluginTest {

    /**
     * Command that opens the cart in a new window; tests that change system parameters or fixtures
     * must run those commands before it.
     */
    private static final String CART = "open mal_newshopcart opentype=NewWindow";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "data search_v1.json", "data detail.json", "data cart.json", "login 2 100");
    }

    /**
     * Reads a header field from the model of the form that is currently shown.
     */
    private Object value(String field) {
        return host.view().getModel().getValue(field);
    }

    /**
     * Collects cart_goods row by row, so the list order is the display order and can be compared
     * to the grouping.
     */
    private List<Object> cartGoods() {
        List<Object> goods = new ArrayList<>();
        for (int i = 0; i < host.view().getModel().getEntryRowCount("cart_entryentity"); i++) {
            goods.add(host.view().getModel().getValue("cart_goods", i));
        }
        return goods;
    }

    @Test
    public void opensGroupedBySupplierWithLivePriceAndState() {
        String out = host.run(CART);
        // Rows come grouped by supplier rather than by goods id, which is why 1007 comes before
        // 1005.
        assertEquals(Arrays.asList(1001L, 1003L, 1007L, 1005L, 1008L), cartGoods());
        assertTrue(out, out.contains("setText labeurge = 配送至：深圳市南山区科技园"));
        assertEquals("比加入时降￥5.00", host.view().getModel().getValue("cart_pricedesc", 0));
        assertEquals("已下架", host.view().getModel().getValue("noinventorytext", 1));
        assertEquals("无货", host.view().getModel().getValue("noinventorytext", 4));
        // Row 1 continues the group of row 0, so its group panel is hidden.
        assertTrue(out, out.contains("setChildVisible cart_entryentity[1].grouppanel false"));
    }

    @Test
    public void rowClickGroupSelectAndCheckAllUpdateTheTotals() {
        // Selecting row 0 totals 50. The group button adds the rest of that group for 65, and
        // check-all adds every row for 6387.
        host.run(CART, "row cart_entryentity 0");
        assertEquals("50", value("cart_select_amount").toString());
        host.run("click groupselectallbtn");
        assertEquals("65", value("cart_select_amount").toString());
        host.run("op checkall");
        assertEquals("6387", value("cart_select_amount").toString());
    }

    @Test
    public void quantityOfZeroIsRestoredAndLadderPriceFollowsTheQuantity() {
        // Latest ladder price is switched on first. A quantity of 0 is rejected and reset to 2,
        // and a quantity of 10 reaches the 10-and-above tier at 22 (see the ladder in
        // addressChangeAndRowLinks), so the bill stores 10 × 22 = 220.
        host.run("open mal_sysparam pkId=1", "set latestladderprice true", "op save", "close", CART, "row cart_entryentity 0",
                "set cart_qty 0 0");
        assertEquals("2", host.view().getModel().getValue("cart_qty", 0).toString());
        host.run("set cart_qty 10 0");
        assertEquals("22", host.view().getModel().getValue("cart_price", 0).toString());
        assertTrue(host.run("query mal_shopcartbill qty,taxamount goods = 1001").endsWith("{qty=10, taxamount=220}\n"));
    }

    @Test
    public void quantityChangeKeepsThePriceAtAdding() {
        // Without the ladder parameter the price at adding, 30, is kept: 25 × 30 = 750, and the
        // price-drop text survives a refresh.
        host.run(CART, "set cart_qty 25 0", "op refreshcart");
        assertEquals("比加入时降￥5.00", host.view().getModel().getValue("cart_pricedesc", 0));
        assertEquals("[query mal_shopcartbill] {taxprice=30, taxamount=750}\n", host.run("query mal_shopcartbill taxprice,taxamount goods = 1001"));
    }

    @Test
    public void groupingAndOrgReloadTheCart() {
        // Grouping by goods source changes the group names. An org with no cart lines (200)
        // reloads to an empty cart.
        host.run(CART, "set groupkey goodsource_goodsource");
        assertEquals("2", host.view().getModel().getValue("groupname", 3));
        host.run("set header_org 200");
        assertEquals(0, cartGoods().size());
    }

    @Test
    public void quantityOfTheShownOrgsLineIsSavedForThatOrg() {
        // With org 600 shown, row 0 is bill 3201, so the change is saved there: 5 × 65 = 325.
        host.run("data cart_more.json", CART, "set header_org 600", "set cart_qty 5 0");
        assertEquals("[query mal_shopcartbill] {qty=5, taxamount=325}\n", host.run("query mal_shopcartbill qty,taxamount id = 3201"));
    }

    @Test
    public void checkoutJudgesTheGoodsForTheShownOrg() {
        // Checkout must judge availability against org 600, so no "cannot settle" message appears
        // and the order form opens.
        String out = host.run("data cart_more.json", CART, "set header_org 600", "row cart_entryentity 0", "op acountnew");
        assertTrue(out, !out.contains("无法结算") && out.contains("showForm mal_placeorder Modal"));
    }

    @Test
    public void schemeRowsAreJudgedByTheShownOrg() {
        // Clicking scheme 4001 lists goods 1022, and for org 600 it shows no availability text.
        host.run("data cart_more.json", CART, "set header_org 600", "click 4001");
        assertEquals(1022L, cartGoods().get(0));
        assertEquals("", host.view().getModel().getValue("noinventorytext", 0));
    }

    @Test
    public void deleteSelectedAfterConfirmAndRemoveUnavailableGoods() {
        // Deleting with no row selected only prompts. Selecting row 2 (goods 1007) and confirming
        // removes it.
        String out = host.run(CART, "op deleteselectentry");
        assertTrue(out, out.endsWith("message: 请选择一条商品记录。\n"));
        host.run("row cart_entryentity 2", "op deleteselectentry", "confirm Yes");
        assertEquals(Arrays.asList(1001L, 1003L, 1005L, 1008L), cartGoods());
        // Clearing unavailable goods drops 1003 (off shelf) and 1008 (no stock), both in the view
        // and in the stored bills.
        host.run("op understock");
        assertEquals(Arrays.asList(1001L, 1005L), cartGoods());
        assertEquals("[query mal_shopcartbill] {goods=1001}\n[query mal_shopcartbill] {goods=1005}\n", host.run("query mal_shopcartbill goods"));
    }

    @Test
    public void checkoutChecksTheSkuLimitTheGoodsAndTheMonitorBeforePlacingTheOrder() {
        // Checkout validations fire in turn: first the JD SKU limit of 1 with all rows selected.
        // Then, with only row 1 selected, the off-shelf G1003. Last, with row 2, the price monitor
        // threshold, whose confirmation finally opens the order form.
        String out = host.run(CART, "op checkall", "op acountnew");
        assertTrue(out, out.contains("message: 京东结算商品个数超过电商限制数1，请重新选择结算商品或联系管理员处理。"));
        out = host.run("click groupunselectallbtn", "op checkall", "row cart_entryentity 1", "op acountnew");
        assertTrue(out, out.contains("message: 您所选择的商品状态异常，无法结算。 | 商品G1003已下架。"));
        out = host.run("row cart_entryentity 2", "op acountnew");
        assertTrue(out, out.contains("confirm OKCancel: 部分商品超出了企业规定的监控阈值，请谨慎操作。"));
        out = host.run("confirm Yes");
        assertTrue(out, out.contains("showForm mal_placeorder Modal {fromCart=true, address=95, param_amount=24, compareprice={}, slectProd=[{"));
    }

    @Test
    public void purchaseSchemeSaveShowAndDelete() {
        // The scheme name comes back as JSON from the child form, and the scheme id is taken by
        // stripping non-digits from the query output.
        String out = host.run(CART, "row cart_entryentity 2", "op save_purscheme", "return {\"name\":\"办公用品\"}");
        assertTrue(out, out.contains("successNotification: 保存成功。"));
        String id = host.run("query mal_purscheme id name = 办公用品").replaceAll("\\D", "");
        host.run("click " + id);
        assertEquals(Arrays.asList(1007L), cartGoods());
        // Deleting the shown scheme removes its record and brings back the full cart of 5 goods.
        host.run("op delscheme");
        assertEquals("", host.run("query mal_purscheme id name = 办公用品"));
        assertEquals(5, cartGoods().size());
    }

    @Test
    public void oftenBuyAddShowAndFrozenSupplier() {
        // Row 2 (goods 1007) is added to often-bought, and the often-bought panel then shows only
        // that goods.
        String out = host.run(CART, "row cart_entryentity 2", "op add2oftenbuy", "click oftenbuyflex");
        assertTrue(out, out.contains("successNotification: 商品添加我的常买成功。"));
        assertEquals(Arrays.asList(1007L), cartGoods());
        // Supplier 701 is disabled, then the cart is reopened so the check sees the frozen
        // supplier behind G1001.
        host.run("open bd_supplier pkId=701", "set enable 0", "op save", "close", CART, "row cart_entryentity 0");
        out = host.run("op add2oftenbuy");
        assertTrue(out, out.endsWith("message: 选择的商品部分供应商已被冻结，请联系商家或管理员。 | 商品编码：\nG1001\n"));
    }

    @Test
    public void addressChangeAndRowLinks() {
        // The address picker returns JSON, and its map address becomes the delivery label.
        String out = host.run(CART, "op staddress", "return {\"mapaddress\":\"深圳市福田区\",\"address\":\"92\",\"id\":\"96\"}");
        assertTrue(out, out.contains("setText labeurge = 配送至：深圳市福田区"));
        // Each link has its own outcome: a tip when row 2 has no compare data, the ladder form for
        // row 0 with tiers 1–9 at 25 and 10+ at 22, and the JD detail page for row 3.
        out = host.run("link cart_entryentity comparedetail 2", "link cart_entryentity viewladderprice 0", "link cart_entryentity cart_name 3");
        assertTrue(out, out.contains("tipNotification: 暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。"));
        assertTrue(out, out.contains("showForm pbd_ladderprice Modal {ladderPrices=[{\"price\":25,\"qtyfrom\":1,\"qtyto\":9},{\"price\":22,\"qtyfrom\":10,\"qtyto\":0}], status=1}"));
        assertTrue(out, out.contains("showForm mal_newproductdetail NewWindow caption=笔记本电脑 {productJdSku=100012043978, productsource=2}"));
    }
}
