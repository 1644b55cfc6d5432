/*
 * Drives the after-sale request forms through the Host stub: each test sends text commands to
 * host.run and checks the returned log of view actions or the model values. setUp loads home and
 * order data and logs in as user 2 of org 100 before every test, so each test starts from orders
 * 801 and 802. The tests cover opening from the order list, service types per line, the submit
 * checks, the created request with its link back to the order, and line locks that last until
 * forms close.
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
 * 申请售后：从我的订单打开（自营、京东）、改服务类型、京东行的可选类型、提交的校验与生成售后申请单、锁的释放
 */
public class MalAfterSalePluginTest {

    private Host host;

    @Before
    public void setUp() {
        // Host output goes to a discarded in-memory stream; the tests read results from the string
        // that run returns instead.
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data orders.json", "login 2 100");
    }

    /**
     * Reads an entry field of the current view at the given row.
     */
    private Object value(String field, int row) {
        return host.view().getModel().getValue(field, row);
    }

    @Test
    public void opensFromTheOrderListWithWhatMayBeReturned() {
        // Row 2 of the order list is selected before the aftersale operation, which opens the
        // request form for that order. The form should then offer two service types, show a
        // returnable quantity of 2 on the first line and copy the order's address.
        String out = host.run("open mal_order_list", "select billlistap 2", "op aftersale");
        assertTrue(out, out.contains("comboItems customerexpect [1:退货, 2:换货]\n"));
        assertEquals("2", value("canreturnqty", 0).toString());
        assertEquals("科技园1号", host.view().getModel().getValue("detailaddress"));
    }

    @Test
    public void ownServiceTypeGoesToEveryLine() {
        // Two entries of order 801 are opened and service type 2 is set on row 0 only; row 1 must
        // follow, so own-goods lines share one service type.
        host.run("open mal_aftersale malOrderId=801 malOrderEntry=8011,8012", "set customerexpect 2 0");
        assertEquals("2", value("customerexpect", 1));
    }

    @Test
    public void jdLineOffersItsServiceTypesAndRefusesOthers() {
        // This line offers codes 10, 20 and 30. Choosing code 1, which is not among them, makes
        // submit refuse with a tip that names the goods.
        String out = host.run("open mal_aftersale malOrderId=802 malOrderEntry=8021", "cell entryentity customerexpect 0");
        assertTrue(out, out.contains("comboItems customerexpect [10:退货, 20:换货, 30:维修]\n"));
        out = host.run("set returnqty 1 0", "set quetiondesc 屏幕闪烁无法正常使用请处理 0", "set customerexpect 1 0", "op aftersalesubmit");
        assertTrue(out, out.contains("tipNotification: 笔记本电脑不支持退货。\n"));
    }

    @Test
    public void jdQuantityTakenMeanwhileByAnotherRequestStopsTheSubmit() {
        // Reloads order 802 and its matching platform order with quantity 2, so the whole quantity
        // is still returnable when the form opens.
        Store.loadJson("{\"mal_order\": [{\"id\": 802, \"billno\": \"MO-802\", \"billstatus\": \"C\", \"platform\": \"2\", \"deporg\": 100, \"org\": 100,"
                + " \"person\": 2, \"jdorderid\": \"JD-P1\", \"jdorder\": 611, \"receipt\": 95, \"ecsource\": \"pbd_jdorder\", \"entryentity\": [{\"id\": 8021,"
                + " \"goods\": 1005, \"qty\": 2, \"taxprice\": 4999, \"entrystatus\": \"A\", \"erplogstatus\": \"D\", \"order\": 611}]}],"
                + " \"jd_order\": [{\"id\": 611, \"number\": \"JD-C1\", \"jdorderid\": \"JD-P1\", \"jdstate\": \"1\", \"entryentity\": [{\"goods\": 1005, \"qty\": 2}]}]}");
        host.run("open mal_aftersale malOrderId=802 malOrderEntry=8021", "set returnqty 2 0", "set quetiondesc 屏幕闪烁无法正常使用请处理 0",
                "set customerexpect 10 0", "set customerphone 13800138000");
        // After the form is filled with quantity 2, a submitted request for 1 unit of the same
        // child order is stored directly. Submit must recount and fail, since only 2 - 1 = 1 unit
        // remains.
        Store.loadJson("{\"mal_returnreq\": [{\"id\": 9901, \"billno\": \"RR-9901\", \"billstatus\": \"C\", \"platform\": \"2\","
                + " \"entryentity\": [{\"goods\": 1005, \"qty\": 1, \"jdchildorderid\": \"JD-C1\"}]}]}");
        assertTrue(host.run("op aftersalesubmit").contains("errorNotification: 商品100012043978可售后数量不足。\n"));
        // Only the request stored before the submit exists, so the failed submit wrote nothing.
        assertEquals("[query mal_returnreq] {billno=RR-9901}\n", host.run("query mal_returnreq billno"));
    }

    @Test
    public void submitChecksQuantityTextAndPhoneThenMakesTheReturnRequest() {
        host.run("open mal_order_list", "select billlistap 2", "op aftersale", "set quetiondesc 纸张受潮无法正常打印请处理 0");
        // Quantity 5 exceeds the returnable 2 and is refused while the phone is still empty.
        assertTrue(host.run("set returnqty 5 0", "op aftersalesubmit").contains("tipNotification: 商品G1001：数量为0或退货数量超过商品可退货数量，不允许提交。\n"));
        // A one-character description breaks the 10 to 128 character rule.
        assertTrue(host.run("set returnqty 1 0", "set quetiondesc 短 0", "op aftersalesubmit").contains("请输入问题描述 10-128字。\n"));
        // A five-digit number is rejected as neither a mobile nor a landline number.
        assertTrue(host.run("set quetiondesc 纸张受潮无法正常打印请处理 0", "set customerphone 12345", "op aftersalesubmit")
                .contains("tipNotification: 联系方式有误，请重新填写您的手机号码或固定电话。\n"));
        // With all three values valid, submit succeeds and opens the new request in a main tab.
        String out = host.run("set customerphone 13800138000", "op aftersalesubmit");
        assertTrue(out, out.contains("successNotification: 提交成功。\n"));
        assertTrue(out, out.contains("[mal_order_list] showForm mal_returnreq MainNewTabPage pkId="));
        // The stored request is audited (status C), carries the order number MO-801 and ties its
        // single line of quantity 1 to entry 8011.
        assertTrue(host.run("query mal_returnreq billstatus,malorderno,entryentity.qty,entryentity.srcentryid")
                .contains("{billstatus=C, malorderno=MO-801, entryentity.qty=1, entryentity.srcentryid=8011}"));
        // A botp_link row records mal_order 801 as the source of the request.
        assertTrue(host.run("query botp_link sentity,sbillid,tentity").contains("{sentity=mal_order, sbillid=801, tentity=mal_returnreq}"));
    }

    @Test
    public void linesStayLockedUntilTheFormCloses() {
        // The first open locks entry 8011, so a second open of the same line is refused while the
        // first form is open.
        host.run("open mal_aftersale malOrderId=801 malOrderEntry=8011");
        assertTrue(host.run("open mal_aftersale malOrderId=801 malOrderEntry=8011").contains("errorNotification: 已有单据在退货申请中，请稍后执行。\n"));
        // Closing both forms releases the lock, so the next open succeeds and shows the full
        // returnable quantity of 2.
        host.run("close", "close");
        assertTrue(host.run("open mal_aftersale malOrderId=801 malOrderEntry=8011").contains("canreturnqty[0] = 2\n"));
    }

    @Test
    public void aRefusedOpeningLeavesNoLineLocked() {
        // The refused open asked for 8011 and 8012. It must not keep 8012 locked, so the later
        // open of 8012 alone gets no error.
        host.run("open mal_aftersale malOrderId=801 malOrderEntry=8011");
        assertTrue(host.run("open mal_aftersale malOrderId=801 malOrderEntry=8011,8012").contains("errorNotification: 已有单据在退货申请中，请稍后执行。\n"));
        assertTrue(!host.run("open mal_aftersale malOrderId=801 malOrderEntry=8012").contains("errorNotification"));
    }
}
