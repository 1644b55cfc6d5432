/*
 * Tests the old order-placing pages reached from the old cart. setUp loads goods, cart and order
 * data, logs in as user 2 of org 100 and opens the old cart. Each test selects a cart row and runs
 * acount, and the row decides the form: row 1 opens mal_makeorder for own goods and row 0 opens
 * mal_jdmakeorder. The tests then go through quantity, attachments, entry deletion, required-field
 * and entry checks, and freight and invoice, and end at the licence check, which refuses in this
 * data.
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
 * 下单（旧版，自营 mal_makeorder 与京东 mal_jdmakeorder）：从旧购物车结算打开、数量、删除行、必录与分录校验、
 * 京东运费与发票、许可校验、商品详情
 */
public class MalMakeOrderCorePluginTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "data detail.json", "data oldcart.json", "data placeorder.json", "login 2 100",
                "open mal_shopcart opentype=NewWindow");
    }

    private Object value(String field) {
        return host.view().getModel().getValue(field);
    }

    @Test
    public void ownGoodsPageOpensWithTheCartGoodsAndItsChecksRunBeforeTheLicenceRefuses() {
        // Cart row 1 holds own goods at 25 with an amount of 50; setting quantity 3 gives 75.
        host.run("row cart_entryentity 1", "op acount");
        assertEquals("mal_makeorder", host.view().getFormId());
        assertEquals("50", value("sumamount").toString());
        host.run("set qty 3 0");
        assertEquals("75", value("totalpayamount").toString());
        // Uploads two files, removes one and describes the other. The page cache key tempuploadurl
        // then keeps only the remaining file and its description.
        host.run("upload attachmentpanel oldcart.json", "upload attachmentpanel home.json", "remove attachmentpanel home.json",
                "mark attachmentpanel oldcart.json 采购清单");
        String files = host.view().getPageCache().get("tempuploadurl");
        assertTrue(files, files.contains("\"name\":\"oldcart.json\"") && files.contains("\"description\":\"采购清单\"") && !files.contains("home.json"));
        // The page refuses to delete its only line.
        String out = host.run("row entryentity 0", "op deleteentry");
        assertTrue(out, out.endsWith("message: 至少需要一条商品记录才能进行结算，不能全部删除。\n"));
        // The first click stops at the required reason (remark). After it is filled, the entry
        // check reports the missing material on row 1, the licence refusal follows, and no order
        // for org 100 is stored.
        out = host.run("click makeorder");
        assertTrue(out, out.endsWith("message: 必录字段校验不通过。 | 申请事由为必录字段，不允许为空。\n"));
        out = host.run("set remark 办公用品", "click makeorder", "op makeorder");
        assertTrue(out, out.contains("message: 商品清单校验不通过，请检查。 | 商品清单分录：\n第1行material不能为空"));
        assertTrue(out, out.endsWith("message: 未获得“商城”功能的许可，请联系管理员。\n"));
        assertEquals("", host.run("query mal_order id deporg = 100"));
    }

    @Test
    public void userWithoutDepartmentIsToldAndThePageStillReacts() {
        // Replaces user 2 with a record that has no department. The page warns, but still
        // recalculates the total when the quantity changes.
        Store.loadJson("{\"bos_user\": [{\"id\": 2, \"name\": \"张三\"}]}");
        String out = host.run("row cart_entryentity 1", "op acount", "set qty 3 0");
        assertTrue(out, out.contains("message: 当前申请人主职位部门为空，请联系管理员。"));
        assertEquals("75", value("totalpayamount").toString());
    }

    @Test
    public void ownGoodsFreightIsConfirmedAndTheProductPanelOpensTheGoods() {
        // Cart row 4 from the extra data carries freight 8. Submitting asks for confirmation and
        // names how much more is needed for free shipping from that supplier.
        host.run("data placeorder_more.json", "open mal_shopcart opentype=NewWindow", "row cart_entryentity 4", "op acount");
        assertEquals("8", value("freight").toString());
        String out = host.run("set remark 办公用品", "op makeorder", "click prodinfopanel");
        assertTrue(out, out.contains("confirm YesNo: 您的订单包含运费，请确认是否继续提交？ | 文具之家的订单还差42人民币包邮，请确认是否继续提交？"));
        assertTrue(out, out.contains("showForm mal_productdetail MainNewTabPage {productDyn={\"id\":1007,"));
    }

    @Test
    public void jdPageTakesFreightAndInvoiceTypeAndItsDetailOpensTheLegacyPage() {
        host.run("row cart_entryentity 0", "op acount");
        assertEquals("mal_jdmakeorder", host.view().getFormId());
        // Pay type 4 with invoice 1 sets invoice type 3.
        host.run("set paytype 4", "set invoiceid 1");
        assertEquals("3", value("invoicetype"));
        // Purchase type and material are filled, so the entry checks pass and the licence refusal
        // is reached.
        String out = host.run("set remark 电脑", "set purtype 81 0", "set material 61 0", "click makeorder", "op makeorder");
        assertTrue(out, out.endsWith("message: 未获得“京东商城”功能的许可，请联系管理员。\n"));
        // The goods-name link opens the legacy detail with productJD and shows the sku in the
        // name.
        out = host.run("link entryentity goodsname 0");
        assertTrue(out, out.contains("showForm mal_productdetail MainNewTabPage {productJD={"));
        assertTrue(out, out.contains("[mal_productdetail] setText name = 笔记本电脑\t（商品编码：100012043978）"));
    }
}
