/*
 * Checks the old mall purchase-order list against purorder.json, after the same login as the
 * browsing-history test. The tests cover status and bill-number filters, the entry goods link, and
 * the order in which after-sale checks reject a selection. Rows are order entries, so one bill can
 * fill several rows.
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
 * 商城采购订单列表（旧版）：打开与过滤、商品链接、申请售后的校验
 */
public class MalPurOrderListPluginTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data purorder.json", "login 2 100");
    }

    @Test
    public void listsMallOrdersOfMeAndMyPartnersEntryByEntry() {
        // The receivecount status gives 5 rows and, as its last step, hides the edit and confirm
        // toolbar items.
        String out = host.run("open mal_purorder status=receivecount");
        assertTrue(out, out.contains("list pur_order: 5 rows\n"));
        assertTrue(out, out.contains("row 4 {billno=PO-701, cfmstatus=B, logstatus=D, materialentry.goods.name=null"));
        assertTrue(out, out.endsWith("setVisible false tbldel,tblsubmit,tblcheck,baritemap1,tblcancel,confirmreceived,jdconfirm\n"));
        // The filter is a JSON condition with an "=" comparator; PO-702 has two entries, hence 2
        // rows.
        out = host.run("open mal_purorder billno={\"cp\":\"=\",\"value\":\"PO-702\"}");
        assertTrue(out, out.contains("list pur_order: 2 rows\n"));
    }

    @Test
    public void goodsLinkOpensTheEntryGoods() {
        host.run("open mal_purorder");
        // Row 4 (PO-701) has a null goods name, so the link only notifies.
        assertTrue(host.run("link billlistap goods_name 4").endsWith("tipNotification: 没有商品信息，请联系管理员。\n"));
        assertTrue(host.run("link billlistap goods_name 1").endsWith("showForm pmm_prodmanage MainNewTabPage pkId=502 {}\n"));
    }

    @Test
    public void afterSaleNeedsOneConfirmedReceivedOrderWithGoods() {
        host.run("open mal_purorder");
        // Rows 1 and 2 come from different orders, which fails before any status check.
        assertTrue(host.run("select billlistap 1 2", "op aftersale")
                .endsWith("message: 请选择相同订单号的分录发起售后申请，电商订单只能选择相同子订单的分录发起售后。\n"));
        // Rows 0, 1 and 4 each fail one later check in turn: not confirmed, not received, no
        // goods.
        assertTrue(host.run("select billlistap 0", "op aftersale").endsWith("message: 订单未确认不能申请售后。\n"));
        assertTrue(host.run("select billlistap 1", "op aftersale").endsWith("message: 订单未收货不能申请售后。\n"));
        assertTrue(host.run("select billlistap 4", "op aftersale").endsWith("message: 没有商品信息，请联系管理员。\n"));
        // The extra goods and mall-order data let row 3 pass every check, and the modal after-sale
        // form becomes the current view.
        String out = host.run("data home.json", "data orders.json", "select billlistap 3", "op aftersale");
        assertTrue(out, out.contains("showForm mal_aftersale Modal {malOrderId=801, malOrderEntry=8011}\n"));
        assertEquals("mal_aftersale", host.view().getFormId());
        assertEquals("G1001", host.view().getModel().getValue("goodsnum", 0));
        // Compared through toString, so the numeric type of the quantity does not matter.
        assertEquals("2", host.view().getModel().getValue("canreturnqty", 0).toString());
    }
}
