/*
 * Tests the same-goods tab of the detail page for goods 1001. setUp also loads monitor.json and
 * lands on mal_samegoodsdetail, which lists three other same goods. The tests cover compare, cart,
 * often-buy, the detail link and the stock check.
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
 * 同款商品（商品详情的同款页签）：打开、详情、比价、加购（库存不足）、常买
 */
public class MalSameGoodsDetailPluginTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        // monitor.json is loaded only in this test class.
        host.run("data home.json", "data search.json", "data search_v1.json", "data detail.json", "data monitor.json", "login 2 100",
                "open mal_newproductdetail productSelfId=1001 productsource=1", "switch mal_newproductdetail", "tab tabap samekindgoods_tab", "switch mal_samegoodsdetail");
    }

    private Object value(String field, int row) {
        return host.view().getModel().getValue(field, row);
    }

    @Test
    public void opensWithTheOtherSameGoods() {
        assertEquals(3, host.view().getModel().getEntryRowCount("entryentity"));
        // The goods id comes back as a Long here, while the same-class list returns its goods ids
        // as strings.
        assertEquals(1009L, value("goodsid", 0));
        assertEquals("包", value("unitname", 0));
        assertEquals("得力", value("brandname", 0));
    }

    @Test
    public void compareCartOftenBuyAndDetail() {
        // Every op acts on the focused row 0. The compare count is set on the parent detail page,
        // not on this form.
        String out = host.run("row entryentity 0", "op add_compare", "op addcart", "op add2oftenbuy", "link entryentity name 0");
        assertTrue(out, out.contains("[mal_newproductdetail] setValue compare_num = 1"));
        assertTrue(out, out.contains("successNotification: 加入购物车成功。") && out.contains("successNotification: A4纸\t加入常买成功。"));
        assertTrue(out, out.contains("showForm mal_newproductdetail NewWindow caption=A4纸 {productSelfId=1009, productsource=1, origin=mal_samegoodsdetail}"));
    }

    @Test
    public void ownGoodsOutOfStockIsNotAddedToTheCart() {
        // Row 1 is own goods without stock, so the add is refused and no success message appears.
        String out = host.run("row entryentity 1", "op addcart");
        assertTrue(out, out.contains("tipNotification: 商品库存不足，无法加入购物车。") && !out.contains("成功"));
    }
}
