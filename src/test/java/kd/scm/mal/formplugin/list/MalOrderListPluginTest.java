/*
 * Drives the mall order list on orders.json. The list rows are fixed as the class comment gives
 * them, so each test selects rows by index. It checks the open filters and toolbar hiding, links,
 * reorder by source, cancel, logistics, chat, submit, after-sale checks, tracking and the receipt
 * operations. Actions that open a form make it current, so a test switches back to mal_order_list
 * before using the list again.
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
 * 我的订单列表：打开与过滤、链接、再来一单、物流、取消、沟通、提交、申请售后、上查下查、收货
 * （列表行：0 MO-803 暂存自营，1 MO-802 京东，2 MO-801 已收货行，3 MO-801 未收货行）
 */
public class MalOrderListPluginTest {

    /**
     * Opening the list with no parameters shows all four rows.
     */
    private static final String LIST = "open mal_order_list";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data orders.json", "login 2 100");
    }

    @Test
    public void listsOrdersOfMyOrgsByBucketIdsAndAfterSale() {
        assertTrue(host.run(LIST).contains("list mal_order: 4 rows\n"));
        // The receivecount bucket leaves three rows and hides the editing and cancel items.
        String out = host.run(LIST + " status=receivecount");
        assertTrue(out, out.contains("list mal_order: 3 rows\n"));
        assertTrue(out, out.endsWith("setVisible false tbldel,tblsubmit,tblcheck,baritemap1,tblclose,jdconfirm,tblcancel,malconfirm\n"));
        // %5B802%5D is the URL-encoded form of [802], so only order 802 is listed.
        assertTrue(host.run(LIST + " ids=%5B802%5D").contains("list mal_order: 1 rows\n"));
        out = host.run(LIST + " aftersaleReq=1");
        // An after-sale request hides a different set of items and also lists three rows.
        assertTrue(out, out.contains("setVisible false tbldel,tblsubmit,tblcheck,tblorder,baritemap1,tblcancel,tblatuoreceive\n"));
        assertTrue(out, out.contains("list mal_order: 3 rows\n"));
    }

    @Test
    public void purchaseOrderAndAsyncLogLinks() {
        host.run(LIST);
        assertTrue(host.run("link billlistap erpbillnumber 2").endsWith("showForm pur_order MainNewTabPage pkId=901 {}\n"));
        // Row 2's async status link opens the async log with its text.
        String out = host.run("switch mal_order_list", "link billlistap asyncstatus 2");
        assertTrue(out, out.contains("showForm mal_log_asyncop MainNewTabPage {"));
        assertTrue(out, out.contains("log=供应商未审核"));
    }

    @Test
    public void reorderOpensTheMakeOrderPageOfTheSource() {
        host.run(LIST);
        // Reordering with nothing selected only shows a tip.
        assertTrue(host.run("item tbmain tblorder").endsWith("tipNotification: 请选择要执行的数据。\n"));
        String out = host.run("select billlistap 2", "item tbmain tblorder");
        // Own-mall row 2 reorders through mal_makeorder with amount 53, and JD row 1 through
        // mal_jdmakeorder with 4999.
        assertTrue(out, out.contains("showForm mal_makeorder MainNewTabPage {fromCart=false, param_amount=53,"));
        out = host.run("switch mal_order_list", "select billlistap 1", "item tbmain tblorder");
        assertTrue(out, out.contains("showForm mal_jdmakeorder MainNewTabPage {fromCart=false, param_amount=4999,"));
    }

    @Test
    public void reorderInTheNewMallOpensPlaceOrder() {
        // With the new-mall data loaded, reordering opens mal_placeorder instead.
        host.run("data search.json", "data detail.json", "data cart.json", "data placeorder.json", "data home_newversion.json", LIST);
        String out = host.run("select billlistap 2", "item tbmain tblorder");
        assertTrue(out, out.contains("showForm mal_placeorder MainNewTabPage"));
    }

    @Test
    public void cancelNeedsOneOrderAndLogisticsOpensTheTracking() {
        host.run(LIST);
        assertTrue(host.run("item tbmain tblcancel").endsWith("tipNotification: 请选择要执行的数据。\n"));
        // Saved order MO-803 can only be cancelled as a whole, so the operation waits for
        // confirmation.
        String out = host.run("select billlistap 0", "item tbmain tblcancel", "op cancelorder");
        assertTrue(out, out.endsWith("confirm YesNo: 已保存的订单只能整单取消，是否继续？\n[mal_order_list] operation cancelorder cancelled\n"));
        // Yes cancels the order and reloads the list, which still has four rows.
        assertTrue(host.run("confirm Yes").contains("list mal_order: 4 rows\n"));
        // Both the bill and its entry end with status F.
        assertEquals("[query mal_order] {billstatus=F, entryentity.entrystatus=F}\n", host.run("query mal_order billstatus,entryentity.entrystatus id = 803"));
        // The logistics form for JD row 1 gets platform 2.
        assertTrue(host.run("select billlistap 1", "item tbmain tbllogistics").endsWith("showForm pbd_logistics Modal {billno=MO-802, platform=2}\n"));
    }

    @Test
    public void contactSupplierNeedsTheGoodsSupplier() {
        host.run(LIST);
        // Row 0's goods has no supplier, so chat is refused.
        assertTrue(host.run("select billlistap 0", "item tbmain wechat").endsWith("message: 商品没有供应商，无法发起沟通。\n"));
        // Rows 2 and 3 both belong to MO-801, and chat opens once.
        assertTrue(host.run("select billlistap 2 3", "item tbmain wechat").endsWith("yzj createAndChat {openId=chenguang, chattype=chat_pc, userName=}\n"));
    }

    @Test
    public void submitPassesTheMonitorCheck() {
        host.run(LIST);
        // Submitting order 803 from the list passes the monitor check and reaches status B.
        assertTrue(host.run("select billlistap 0", "op submit").contains("submit mal_order id=803 billstatus=B\n"));
    }

    @Test
    public void afterSaleNeedsAnAuditedReceivedLine() {
        host.run(LIST);
        String out = host.run("select billlistap 0", "op aftersale");
        // An unaudited order, MO-803, blocks after-sale.
        assertTrue(out, out.contains("message: 所选单据中包含未审核的单据，申请售后失败。 | 订单编号：\nMO-803\n"));
        // Row 3 is MO-801's second line, which has not been received.
        assertTrue(host.run("select billlistap 3", "op aftersale").endsWith("tipNotification: 订单MO-801第2行未收货，不能申请售后。\n"));
        assertTrue(host.run("select billlistap 2", "op aftersale").contains("showForm mal_aftersale Modal {malOrderId=801, malOrderEntry=8011}\n"));
    }

    @Test
    public void trackUpNeedsViewPermissionAndTrackDownOpensTheTracker() {
        host.run(LIST, "select billlistap 2");
        // Without perm.json, tracking up is refused for lack of view permission.
        assertTrue(host.run("op trackup").contains("tipNotification: 无“采购申请单”申请组织的“查看”权限，请联系管理员。\n"));
        // With perm.json loaded, the same tracking up opens purchase requisition 61.
        assertTrue(host.run("data perm.json", "op trackup").contains("showForm pm_purapplybill MainNewTabPage pkId=61 {}\n"));
        String out = host.run("op trackdown");
        assertTrue(out, out.contains("showForm botp_lookuptracker MainNewTabPage caption=商城订单(MO-801)-下查 {linknodes="));
        // Order 803 has no linked documents, so tracking down only shows a tip.
        assertTrue(host.run("select billlistap 0", "op trackdown").contains("tipNotification: 没有关联数据。\n"));
    }

    @Test
    public void jdReceiptStatusThenReceiveMakesTheReceipt() {
        host.run(LIST, "select billlistap 1");
        // Confirming and receiving JD order MO-802 creates a receipt whose source is purchase
        // order PO-902.
        assertTrue(host.run("op confirmandreceive").endsWith("message: 更新状态&收货完成。 | 商城订单MO-802：京东订单JD-C1确认收货成功。\n"));
        assertTrue(host.run("query pur_receipt billentry.srcbillnumber").contains("{billentry.srcbillnumber=PO-902}"));
        assertTrue(host.run("op jdconfirmrecevie").endsWith("message: 更新京东收货状态成功。 | 商城订单MO-802：京东订单JD-C1已确认收货。\n"));
        assertTrue(host.run("op receive").endsWith("successNotification: 已执行自动收货，请检查收货单据是否生成成功。\n"));
        // The automatic receive adds no second receipt, and one line of receipt query output is
        // left.
        assertEquals(1, host.run("query pur_receipt id").split("\n").length);
        // Pushing a receipt from row 2 opens batch receive for purchase order entry 9011.
        assertTrue(host.run("select billlistap 2", "op pushreceipt").endsWith("showForm pur_batreceive Modal {sourceBill=mal_order, purOrderEntryIds=[9011]}\n"));
    }

    @Test
    public void ecAutoReceiveOnlyForDeliveredEcOrders() {
        host.run("data home_newversion.json", LIST);
        // Own-mall row 2 does not meet the e-commerce receipt conditions, while JD row 1 does.
        assertTrue(host.run("select billlistap 2", "op autoreceive").contains("errorNotification: 所选订单不满足电商验收条件"));
        assertTrue(host.run("select billlistap 1", "op autoreceive").contains("successNotification: 电商确认收货成功。\n"));
    }
}
