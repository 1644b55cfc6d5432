package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

/**
 * 商城下单：从购物车结算打开、按供应商分组、F7 过滤、数量、删除商品、组织联动、业务类型、收货信息、行链接、附件、提交（必录项）
 */
public class MalPlaceOrderPluginTest {

    /**
     * Three own-platform goods from two suppliers plus one JD goods, so the order has three
     * supplier groups.
     */
    private static final String OWN_AND_JD = "open mal_placeorder MAL_TO_PLACEORDER_PARAM={\"dptOrgId\":100,\"malToPlaceOrderItemList\":["
            + "{\"goodsId\":1001,\"goodsNumber\":\"G1001\",\"platform\":\"1\",\"qty\":2},{\"goodsId\":1006,\"goodsNumber\":\"G1006\",\"platform\":\"1\",\"qty\":1},"
            + "{\"goodsId\":1007,\"goodsNumber\":\"G1007\",\"platform\":\"1\",\"qty\":3},"
            + "{\"goodsId\":1005,\"goodsNumber\":\"100012043978\",\"platform\":\"2\",\"qty\":1}]}";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "data detail.json", "data cart.json", "data placeorder.json", "login 2 100");
    }

    private Object value(String field) {
        return host.view().getModel().getValue(field);
    }

    @Test
    public void checkoutFromTheCartOpensTheOrderWithTheDefaults() {
        // Checking out G1001..G1007's row 2 passes the monitor confirm and opens the order with
        // the cart's amount and the default address 95.
        host.run("open mal_newshopcart opentype=NewWindow", "row cart_entryentity 2", "op acountnew", "confirm Yes");
        assertEquals("mal_placeorder", host.view().getFormId());
        assertEquals("24", value("sumamount").toString());
        assertEquals("95", value("receipt"));
        assertNotNull(value("delidate"));
        assertEquals(true, value("fromcart"));
        host.run("data monitor.json", "switch mal_newshopcart", "row cart_entryentity 0", "op acountnew");
        assertEquals(51L, host.view().getModel().getValue("compareid1", 0));
    }

    @Test
    public void submitPlacesAuditedOrdersPerPlatformAfterTheMonitorConfirm() {
        host.run(OWN_AND_JD);
        // The JD goods forms group 3 with supplier 703.
        assertEquals("bd_supplier#703", host.run("show supplier3").replaceAll(".*= ", "").trim());
        // Submission waits for the monitor confirm. One order is saved per platform and shown in
        // the centre.
        String out = host.run("op makeorder", "confirm Yes");
        assertTrue(out, out.contains("[host] event mal_placeorder_makeorder"));
        assertTrue(out, out.contains("showForm mal_newshopcenter InCurrentForm {showFormId=mal_order, formType=1, LINK_QUERY_PK_IDS="));
        // Each goods keeps its own platform and supplier on the saved order lines.
        assertEquals("[query mal_order] {platform=1, entryentity.goods=1001, entryentity.supplier=701}\n"
                + "[query mal_order] {platform=1, entryentity.goods=1006, entryentity.supplier=701}\n"
                + "[query mal_order] {platform=1, entryentity.goods=1007, entryentity.supplier=702}\n"
                + "[query mal_order] {platform=2, entryentity.goods=1005, entryentity.supplier=703}\n",
                host.run("query mal_order platform,entryentity.goods,entryentity.supplier deporg = 100"));
        assertEquals("[query mal_order] {sumamount=4999}\n", host.run("query mal_order sumamount platform = 2"));
        // Digits are stripped out to get the JD order id, which links to the JD order record.
        String jdOrderId = host.run("query mal_order jdorderid platform = 2").replaceAll("\\D", "");
        assertTrue(host.run("query jd_order thirdorder id = " + jdOrderId).contains("thirdorder=MAL_ORDER-"));
    }

    @Test
    public void supplierFreightRuleChargesTheGroupAndAsksBeforeTheOrder() {
        host.run("data placeorder_more.json", OWN_AND_JD);
        // Under the freight rule, group 2 is charged 8, while the JD group pays none.
        assertEquals("8", value("freight2").toString());
        assertEquals("0", value("freight3").toString());
        String out = host.run("op makeorder");
        // Freight makes submission ask first and say how much is missing to reach free shipping.
        assertTrue(out, out.contains("confirm YesNo: 您的订单包含运费，请确认是否继续提交？ | 文具之家的订单还差26人民币包邮，请确认是否继续提交？"));
    }

    @Test
    public void jdGoodsTakeTheCataloguesTaxRate() {
        host.run("data placeorder_more.json", OWN_AND_JD);
        // JD goods take the catalogue's 13% rather than a rate of their own.
        assertEquals("13", host.view().getModel().getValue("taxrate3", 0).toString());
    }

    @Test
    public void refusedJdOrderKeepsNoBillOfTheOrder() {
        // The JD order is refused for lack of stock, so no mal_order at all is kept, including
        // own-platform ones.
        String out = host.run(OWN_AND_JD.replace("1005,\"goodsNumber\":\"100012043978", "1008,\"goodsNumber\":\"100009999999"),
                "op makeorder", "confirm Yes");
        assertTrue(out, out.endsWith("message: 抱歉，下单失败。 | 商品100009999999库存不足\n"));
        assertEquals("", host.run("query mal_order id deporg = 100"));
    }

    @Test
    public void deletingAGroupLeavesNoStaleProtocolOnTheNextGroup() {
        // G1007 alone forms group 1. Deleting its only row drops the group, moves the JD goods up
        // to group 2, and its protocol must come back empty.
        host.run("open mal_placeorder MAL_TO_PLACEORDER_PARAM={\"dptOrgId\":100,\"malToPlaceOrderItemList\":["
                + "{\"goodsId\":1007,\"goodsNumber\":\"G1007\",\"platform\":\"1\",\"qty\":1},{\"goodsId\":1001,\"goodsNumber\":\"G1001\",\"platform\":\"1\",\"qty\":2},"
                + "{\"goodsId\":1005,\"goodsNumber\":\"100012043978\",\"platform\":\"2\",\"qty\":1}]}", "row entryentity1 0", "op deleteselectentry", "confirm Yes");
        assertEquals("100012043978", value("goodsnum2").toString());
        assertEquals("", value("protocolno2"));
    }

    @Test
    public void requiredFieldLeftEmptyIsRefused() {
        // "set settleorg" with no value clears the required field, so submission fails on it.
        String out = host.run(OWN_AND_JD, "set settleorg", "op makeorder", "confirm Yes");
        assertTrue(out, out.endsWith("message: 抱歉，下单失败。 | 请填写“结算组织”。\n"));
        assertEquals("", host.run("query mal_order id deporg = 100"));
    }

    @Test
    public void quantityAndDeletedGoodsUpdateTheTotals() {
        // Row 0 is G1001 at 25, so quantity 4 counts 100 toward the 5243 total.
        host.run(OWN_AND_JD, "set qty1 4 0");
        assertEquals("5243", value("sumamount").toString());
        // A quantity of 0 is refused and the previous 4 is restored.
        host.run("set qty1 0 0");
        assertEquals("4", host.view().getModel().getValue("qty1", 0).toString());
        // Row 1 is G1006, so the total falls by its 120 line: 5243 − 120 = 5123.
        host.run("row entryentity1 1", "op deleteselectentry", "confirm Yes");
        assertEquals(1, host.view().getModel().getEntryRowCount("entryentity1"));
        assertEquals("5123", value("sumamount").toString());
    }

    @Test
    public void orgCascadeBusinessTypeAndF7Filters() {
        String out = host.run(OWN_AND_JD, "f7 org", "f7 material1 0");
        // The org F7 is limited to the user's org 100. The material F7 is limited to purchasable,
        // enabled materials.
        assertTrue(out, out.contains("f7 org filters [id in [100]]"));
        assertTrue(out, out.contains("f7 material1 filters [id is not null null and (enablepur = 1) and (id in [61])]"));
        // Changing the demand org asks first, then cascades to the cost org.
        host.run("set deporg 200", "confirm Yes");
        assertEquals("bos_org#200", host.run("show costorg").replaceAll(".*= ", "").trim());
        // This business type makes the receiving org optional.
        out = host.run("set businesstype 31", "confirm Yes");
        assertTrue(out, out.contains("setMustInput rcvorg false"));
    }

    @Test
    public void purchaseTypeExpenseItemAndTaxRateFollowTheirFields() {
        // The purchase type sets the line type, goods use sets the expense item, and the tax-rate
        // field sets the rate.
        host.run(OWN_AND_JD, "row entryentity1 1", "set purtype1 81 0", "set goodsuse1 85 0", "set taxrateid1 0 0");
        assertEquals(91L, ((DynamicObject) host.view().getModel().getValue("linetype1", 0)).getPkValue());
        assertEquals(87L, ((DynamicObject) host.view().getModel().getValue("entrycostproject1", 0)).getPkValue());
        assertEquals("0", host.view().getModel().getValue("taxrate1", 0).toString());
    }

    @Test
    public void receiptRowLinksAndAttachments() {
        String out = host.run(OWN_AND_JD, "op modifyreceipt", "return {\"id\":\"95\"}", "link entryentity1 comparedetail1 0");
        assertTrue(out, out.contains("showForm mal_receiptlist Modal caption=收货人信息列表 {query_org=100}"));
        assertTrue(out, out.contains("tipNotification: 暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。"));
        // Of two uploads, only the one kept and described reaches the saved order.
        host.run("upload attachmentpanel placeorder.json", "upload attachmentpanel cart.json", "remove attachmentpanel cart.json",
                "mark attachmentpanel placeorder.json 收货说明", "op makeorder", "confirm Yes");
        out = host.run("query mal_order attachmentpanel platform = 2");
        assertTrue(out, out.contains("name=placeorder.json") && out.contains("description=收货说明") && !out.contains("cart.json"));
    }
}
