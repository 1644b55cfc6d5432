/*
 * Opens mall orders 801, 802 and 803 from the loaded data and checks the edit form. It covers
 * field visibility, repricing when quantity or goods change, per-entry cancel with confirmation,
 * entry links, after-sale, chat, logistics, tracking, F7 filtering, audit and submit. Actions that
 * open another form make that form current, so tests switch back to mal_order between links.
 */
package kd.scm.mal.formplugin.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 商城订单详情：打开、改数量与商品、取消、分录链接、申请售后、沟通、物流、上查下查、F7 过滤、审核与提交
 */
public class MalOrderEditPluginTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data orders.json", "data placeorder.json", "login 2 100");
    }

    /**
     * Reads an entry field of the current view at the given row.
     */
    private Object value(String field, int row) {
        return host.view().getModel().getValue(field, row);
    }

    @Test
    public void opensWithOldMallFieldsAndNoLinkOnAgreedCompare() {
        String out = host.run("open mal_order pkId=801");
        // Order 801 shows the old-mall JD fields, and the compare fields are hidden.
        assertTrue(out, out.contains("setVisible true jdorderid,jdorderstatus,paytype,jdorder,"));
        assertTrue(out, out.contains("setVisible false compareresult,compareremark\n"));
        // Row 0's compare result gets no link.
        assertTrue(out, out.contains("entryentity row 0 no link [compareresult]\n"));
    }

    @Test
    public void quantityAndGoodsRecalculateTheOrder() {
        // Quantity 0 is not accepted, and the row keeps its 2.
        host.run("open mal_order pkId=801", "set qty 0 0");
        assertEquals("2", value("qty", 0).toString());
        host.run("set qty 4 0");
        // compareTo ignores scale, so both 103 and 103.00 pass. With quantity 4 the order sum
        // becomes 103.
        assertEquals(0, new java.math.BigDecimal("103").compareTo((java.math.BigDecimal) host.view().getModel().getValue("sumamount")));
        // Changing row 0's goods to 1002 clears its supplier and reprices the order to 3.
        host.run("set goods 1002 0");
        assertEquals(null, value("supplier", 0));
        assertEquals(0, new java.math.BigDecimal("3").compareTo((java.math.BigDecimal) host.view().getModel().getValue("sumamount")));
    }

    @Test
    public void cancelConfirmsThenRefreshes() {
        host.run("open mal_order pkId=801", "select entryentity 0");
        String out = host.run("op cancelorder");
        // The operation is held back until the yes/no question is answered, so the output ends
        // with "cancelled".
        assertTrue(out, out.endsWith("confirm YesNo: 仅自建、京东、京东工业品支持按分录取消订单，其他电商将取消整个订单，是否继续？\n[mal_order] operation cancelorder cancelled\n"));
        // Answering Yes runs the cancel and then refreshes the view.
        assertTrue(host.run("confirm Yes").endsWith("refreshed\n"));
        // Only the selected entry 8011 becomes F, while 8012 stays A. The bill status reads C.
        assertEquals("[query mal_order] {billstatus=C, entryentity.id=8011, entryentity.entrystatus=F}\n"
                + "[query mal_order] {billstatus=C, entryentity.id=8012, entryentity.entrystatus=A}\n",
                host.run("query mal_order billstatus,entryentity.id,entryentity.entrystatus id = 801"));
    }

    @Test
    public void jdBillInTheNewMallShowsItsChildOrderStates() {
        // With malversion saved as true, JD order 802 fills its child order status and delivery
        // state without error.
        String out = host.run("open mal_sysparam pkId=1", "set malversion true", "op save", "close", "open mal_order pkId=802");
        assertTrue(out, !out.contains("error:"));
        assertEquals("等待确认收货", value("childorderstatus", 0));
        assertEquals("妥投", value("state", 0));
    }

    @Test
    public void billOfGoodsTakenOffTheShelfStillSubmits() {
        // Even with the off-shelf home data, submitting order 803 takes it to billstatus B.
        String out = host.run("data home_offshelf.json", "open mal_order pkId=803", "op submit");
        assertTrue(out, out.endsWith("submit mal_order id=803 billno=MO-803 billstatus=B\n"));
    }

    @Test
    public void entryLinksOpenPurchaseOrderGoodsAgreementAndPriceMonitor() {
        host.run("open mal_order pkId=801");
        assertTrue(host.run("link entryentity erpbillnumber 0").endsWith("showForm pur_order MainNewTabPage pkId=901 {}\n"));
        assertTrue(host.run("switch mal_order", "link entryentity goods 0").contains("showForm mal_productdetail MainNewTabPage caption=A4纸 {productSelfId=1001}\n"));
        assertTrue(host.run("switch mal_order", "link entryentity protocolno 0").endsWith("showForm pmm_protocol MainNewTabPage pkId=41 {}\n"));
        // The compare link has no data to show, so it ends in a tip instead of opening a form.
        assertTrue(host.run("switch mal_order", "link entryentity compareresult 0").endsWith("tipNotification: 暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。\n"));
        // With row 0's goods cleared to 0, the purchase order link still opens and the compare
        // link raises no error.
        String out = host.run("switch mal_order", "set goods 0 0", "link entryentity erpbillnumber 0", "switch mal_order", "link entryentity compareresult 0");
        assertTrue(out, out.contains("showForm pur_order MainNewTabPage pkId=901 {}\n") && !out.contains("error:"));
    }

    @Test
    public void quantityWithoutDepartmentIsPricedForTheLoginOrg() {
        // Clearing deporg must not break repricing. Quantity 4 gives a sum of 100.
        String out = host.run("open mal_order pkId=803", "set deporg 0", "set qty 4 0");
        assertTrue(out, !out.contains("error:"));
        assertEquals(0, new java.math.BigDecimal("100").compareTo((java.math.BigDecimal) host.view().getModel().getValue("sumamount")));
    }

    @Test
    public void afterSaleChatAndLogisticsFromTheChosenRows() {
        host.run("open mal_order pkId=801");
        // After-sale opens for the selected entry 8011 of order 801.
        assertTrue(host.run("select entryentity 0", "op aftersale").contains("showForm mal_aftersale Modal {malOrderId=801, malOrderEntry=8011}\n"));
        // Chat with two rows selected ends in a single createAndChat call.
        assertTrue(host.run("switch mal_order", "select entryentity 0 1", "op wechat").endsWith("yzj createAndChat {openId=chenguang, chattype=chat_pc, userName=}\n"));
        // The logistics item passes the bill number and platform 1.
        assertTrue(host.run("item tbmain tbllogistics").endsWith("showForm pbd_logistics Modal {billno=MO-801, platform=1}\n"));
    }

    @Test
    public void trackUpAndDownOfTheBill() {
        host.run("open mal_order pkId=801");
        // Tracking up is refused without view permission on the purchase requisition's org.
        assertTrue(host.run("item tbmain bar_trackup").endsWith("tipNotification: 无“采购申请单”申请组织的“查看”权限，请联系管理员。\n"));
        assertTrue(host.run("item tbmain bar_trackdown").contains("showForm botp_lookuptracker MainNewTabPage caption=商城订单(MO-801)-下查"));
    }

    @Test
    public void materialF7IsFilteredToPurchasableMaterials() {
        host.run("open mal_order pkId=801");
        // The material F7 filter includes enablepur = 1.
        assertTrue(host.run("f7 material 0").contains("(enablepur = 1)"));
    }

    @Test
    public void auditReloadsAndSubmitPassesTheMonitorCheck() {
        host.run("open mal_order pkId=801");
        // After the audit, the entry grid is redrawn in the same run.
        assertTrue(host.run("op audit").contains("audit mal_order id=801 billno=MO-801 billstatus=C\n[mal_order] updateView entryentity\n"));
        assertTrue(host.run("open mal_order pkId=803", "op submit").endsWith("submit mal_order id=803 billno=MO-803 billstatus=B\n"));
    }
}
