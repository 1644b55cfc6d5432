/*
 * Tests the purchase cart form mal_purchase by driving a scripted Host, which opens it from
 * purchase plans 9001 and 9002 as three cart rows. Each test loads purchase.json, logs in as user
 * 2 under org 100, and then runs commands in order. Selecting, focusing or setting a row builds up
 * state that the later op, link or set acts on. Some tests also load home.json and log in again as
 * user 3, to check how a cart opened by one user holds plan lines against the other user.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * 计划采购：由两张采购计划打开（已映射自营商品、未映射物料、无货商品）
 */
public class MalPurchasePluginTest {

    /**
     * Each test gets a new Host from setUp, so no cart, lock or record made by one test reaches
     * another.
     */
    private Host host;

    @Before
    public void setUp() {
        // The PrintStream writes into an in-memory buffer that nothing reads; the assertions use
        // the String each run call returns.
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        // The 100 here comes back as purchase_org in the pick-goods parameters checked further
        // down.
        host.run("data purchase.json", "login 2 100");
    }

    /**
     * Reads one entry cell from whichever form is current in the Host; row indexes are zero-based,
     * like the numbers in "row entryentity 1".
     */
    private Object value(String field, int row) {
        return host.view().getModel().getValue(field, row);
    }

    @Test
    public void opensThePlansAsCartRowsWithMappedGoodsAndStock() {
        host.run("open mal_purchase malPlanIds=[9001,9002]");
        // Two plans give three rows: row 0 is out of stock, row 1 is mapped to goods G001 with 100
        // in stock, and row 2 is an unmapped material with an empty goods number.
        assertEquals(3, host.view().getModel().getEntryRowCount("entryentity"));
        assertEquals("无货", value("noinventorytext", 0));
        assertEquals("G001", value("cart_number", 1));
        assertEquals("100", value("cart_stock_qty", 1));
        assertEquals("", value("cart_number", 2));
        assertTrue(host.run("show srcbilltype").contains("srcbilltype = 采购申请单"));
    }

    @Test
    public void quantityStaysWithinThePlanAndTotalsFollowTheSelection() {
        // Row 1 is both ticked, so it counts in the selected totals, and focused, so the following
        // "set" commands edit it.
        host.run("open mal_purchase malPlanIds=[9001,9002]", "select entryentity 1", "row entryentity 1");
        // 220 is the plan quantity of 10 at the row's second ladder tier price of 22 (10 × 22);
        // the tiers are the ones asserted in the last test.
        assertEquals("220", host.view().getModel().getValue("cart_select_amount").toString());
        // 20 is above the plan's maximum of 10, so it is refused with a message.
        assertTrue(host.run("set cart_qty 20 1").contains("message: 数量请填写大于0且小于最大采购量10的值。\n"));
        host.run("set cart_qty 4 1");
        // Quantity 4 falls in the first ladder tier, so the total becomes 4 × 25 = 100.
        assertEquals("100", host.view().getModel().getValue("cart_select_amount").toString());
        // refreshcart redraws the entry, and only after that does the row's own amount match the
        // selected total.
        assertTrue(host.run("op refreshcart").contains("updateView entryentity\n"));
        assertEquals("100", value("cart_amount", 1).toString());
    }

    @Test
    public void mappingF7PickGoodsAndDetailFromTheRow() {
        host.run("open mal_purchase malPlanIds=[9001,9002]");
        // The F7 filter for row 1 is built from its material 1001 and its goods 501.
        assertTrue(host.run("link entryentity goodsmapping_click 1").contains("f7 goodsmapping filters [material.id = 1001 and (goods.id in [501])]\n"));
        // Row 2 has no goods, so picking opens a modal that searches by the material's name, with
        // material 1002 and the login org.
        assertTrue(host.run("link entryentity pick_goods 2").contains("showForm mal_pickgoods Modal {searchText=订书机, material=1002, searchFields=[goods], purchase_org=100}\n"));
        // The pick-goods modal opened by the previous link is current now, so switch brings the
        // cart back before the name link opens the goods detail.
        assertTrue(host.run("switch mal_purchase", "link entryentity cart_name 1").contains("showForm mal_newproductdetail NewWindow caption=A4打印纸"));
    }

    @Test
    public void outOfStockGoodsAreClearedAndSettleOpensPlaceOrder() {
        // After clear_nostock_goods, the out-of-stock row 0 keeps its line, but its goods value
        // reads "0".
        host.run("open mal_purchase malPlanIds=[9001,9002]", "op clear_nostock_goods");
        assertEquals("0", value("cart_goods", 0));
        String out = host.run("select entryentity 1", "row entryentity 1", "op acountnew");
        // Settling row 1 opens place order with the default address 801 and the selected amount of
        // 220, as in the earlier test.
        assertTrue(out, out.contains("showForm mal_placeorder Modal {address=801, param_amount=220,"));
        assertTrue(out, out.contains("[mal_placeorder] setValue delidate = 2026-12-20 00:00:00"));
    }

    @Test
    public void belowTheMinimumQuantityStopsBeforeTheMonitorWarning() {
        // The goods 501 loaded here has a minimum order of 50 and a monitor log. The plan quantity
        // of 10 is below 50, so settling must stop at the minimum-order message before any monitor
        // confirm.
        Store.loadJson("{\"pbd_goods\": [{\"id\": 501, \"number\": \"G001\", \"name\": \"A4打印纸\", \"source\": \"1\", \"status\": \"C\", \"enable\": \"1\","
                + " \"mallstatus\": \"B\", \"unit\": 10, \"supplier\": 20, \"taxprice\": 25, \"availableqty\": 100, \"minorderqty\": 50}],"
                + " \"pmm_goodsmonitorlog\": [{\"id\": 67, \"goods\": 501, \"controltype\": \"2\", \"detail\": \"价格高于市场价 20%\", \"status\": \"A\"}]}");
        String out = host.run("open mal_purchase malPlanIds=[9001,9002]", "select entryentity 1", "row entryentity 1", "op acountnew");
        assertTrue(out, out.contains("message: 您所选择的商品的采购数量未达到起订量。") && !out.contains("confirm"));
    }

    @Test
    public void plansBeingBoughtByAnotherUserCloseTheCart() {
        // User 2's cart on plan 9001 stays open while user 3 logs in, so the plan stays held.
        host.run("data home.json", "open mal_purchase malPlanIds=[9001]", "login 3 100");
        String out = host.run("open mal_purchase malPlanIds=[9001]");
        // The message names the user who holds the plan, and confirming it closes user 3's cart.
        assertTrue(out, out.contains("正在被张三选购中，请稍后再试。\n"));
        assertTrue(host.run("confirm OK").contains("close\n"));
    }

    @Test
    public void aDeletedRowFreesItsOwnPlanLine() {
        // After user 2 deletes row 0, user 3 opening plan 9002 gets past the lock and reaches the
        // default-address check, which is the message the assertion looks for.
        host.run("data home.json", "open mal_purchase malPlanIds=[9001,9002]", "select entryentity 0", "op deleteentry", "login 3 100");
        assertTrue(host.run("open mal_purchase malPlanIds=[9002]").contains("errorNotification: 请维护默认收货地址。\n"));
    }

    @Test
    public void aCartMeetingItsOwnSessionsLockStillFreesWhatItTook() {
        // The same user opens a cart on 9002 and then one on 9001 and 9002, so the second cart
        // meets its own session's lock. Closing both carts must still release 9001, which lets
        // user 3 reach the address check.
        host.run("data home.json", "open mal_purchase malPlanIds=[9002]", "open mal_purchase malPlanIds=[9001,9002]", "close", "close", "login 3 100");
        assertTrue(host.run("open mal_purchase malPlanIds=[9001]").contains("errorNotification: 请维护默认收货地址。\n"));
    }

    @Test
    public void checkAllTogglesAndAddressComesFromTheReceiptList() {
        // The first checkall ticks every row, giving a selected quantity of 15; the second one
        // unticks them all, giving 0.
        host.run("open mal_purchase malPlanIds=[9001,9002]", "op checkall");
        assertEquals("15", host.view().getModel().getValue("cart_select_qty").toString());
        host.run("op checkall");
        assertEquals("0", host.view().getModel().getValue("cart_select_qty").toString());
        // The return answers the address list opened by staddress, and the header address shows
        // its mapaddress text.
        host.run("op staddress", "return {\"mapaddress\":\"北京市海淀区\",\"address\":\"3002\"}");
        assertEquals("北京市海淀区", host.view().getModel().getValue("address"));
    }

    @Test
    public void pickedGoodsMappingFillsTheUnmappedRow() {
        // The goods mapping 701 returned from the picker turns row 2 into goods G001 with an
        // amount.
        host.run("open mal_purchase malPlanIds=[9001,9002]", "link entryentity pick_goods 2", "return {\"goodsmapping\":701}");
        assertEquals("G001", value("cart_number", 2));
        assertEquals("75", value("cart_amount", 2).toString());
    }

    @Test
    public void ladderPricesShowOnlyForOwnGoodsWithLadders() {
        String out = host.run("open mal_purchase malPlanIds=[9001,9002]");
        // The ladder-price link is shown only on row 1, the mapped own goods that has ladders.
        assertTrue(out, out.contains("setChildVisible entryentity[1].viewladderprice true\n"));
        assertTrue(out, out.contains("setChildVisible entryentity[0].viewladderprice false\n"));
        // The two tiers are 25 for quantities 1 to 9 and 22 for quantities 10 to 99, which the
        // quantity test above relies on.
        assertTrue(host.run("link entryentity viewladderprice 1").contains("showForm pbd_ladderprice Modal {ladderPrices=[{\"price\":25,\"qtyfrom\":1,\"qtyto\":9},{\"price\":22,\"qtyfrom\":10,\"qtyto\":99}], status=1}"));
    }
}
