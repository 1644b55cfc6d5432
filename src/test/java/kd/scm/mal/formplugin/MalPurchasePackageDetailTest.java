/*
 * Tests the purchase package page embedded in the new product detail's package tab. setUp opens
 * goods 1001 and switches to that tab, then makes mal_package the current form. The tests check
 * the initial ticks and total, paging, adding to cart, placing the order and opening the detail
 * page of an option.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 采购套餐（商品详情的套餐页签）：打开、勾选、加入购物车、下单、商品详情
 */
public class MalPurchasePackageDetailTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        // The switch after the tab command is needed so the tests read the package form's model
        // rather than the detail page's.
        host.run("data home.json", "data search.json", "data detail.json", "login 2 100",
                "open mal_newproductdetail productSelfId=1001 productsource=1", "switch mal_newproductdetail",
                "tab tab_pakage tab_pakage_page1", "switch mal_package");
    }

    @Test
    public void opensWithTheMainGoodsAndTheUnavailableOptionUnticked() {
        // Only the main goods counts at first: the option in row 0 has no stock and stays
        // unticked, so the total is 50.
        assertEquals("1001", host.view().getModel().getValue("maingoodsid").toString());
        assertEquals("无货", host.view().getModel().getValue("noinventorytext", 0));
        assertEquals(Boolean.FALSE, host.view().getModel().getValue("isselect", 0));
        assertEquals("50", ((java.math.BigDecimal) host.view().getModel().getValue("sumamount")).stripTrailingZeros().toPlainString());
    }

    @Test
    public void twoFullPagesOfOptionsHideNextOnTheLast() {
        // Package 98 from the extra fixture fills two pages, so moving to the last page hides next
        // and shows previous.
        String out = host.run("data cart_more.json", "open mal_package pacageid=98 addressid=93 orgid=100", "click nextpage");
        assertTrue(out, out.endsWith("[mal_package] setVisible false next_flex\n[mal_package] setVisible true pre_flex\n[mal_package] updateView entryentity\n"));
    }

    @Test
    public void tickAddToCartOrderAndDetail() {
        // Ticking option row 0 raises the total to 65, and adding to cart puts 5 of goods 1002 in
        // the cart.
        String out = host.run("set isselect true 0", "op addcar");
        assertEquals("65", host.view().getModel().getValue("sumamount").toString());
        assertTrue(out, out.contains("successNotification: 加入购物车成功。\n[mal_newproductdetail] updateView"));
        assertEquals("[query mal_shopcartbill] {qty=5}\n", host.run("query mal_shopcartbill qty goods = 1002"));
        // Ordering passes the main goods and the ticked option to the order form, and the option
        // link opens its detail page marked as coming from the package.
        out = host.run("op toorder", "switch mal_package", "link entryentity goods_name 0");
        assertTrue(out, out.contains("showForm mal_placeorder Modal {MAL_TO_PLACEORDER_PARAM={\"validateGoodsForPlaceOrder\":true,\"dptOrgId\":100,"
                + "\"malToPlaceOrderItemList\":[{\"goodsId\":1001,\"goodsNumber\":\"G1001\",\"qty\":\"2\",\"platform\":\"1\"},"
                + "{\"goodsId\":1002,\"goodsNumber\":\"G1002\",\"qty\":5,\"platform\":\"1\"}]}}"));
        assertTrue(out, out.contains("showForm mal_newproductdetail NewWindow caption=签字笔 {productSelfId=1002, productsource=1, origin=mal_package}"));
    }
}
