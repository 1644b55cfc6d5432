/*
 * Drives the old product detail form for own goods and JD goods through the stub host. The tests
 * check the title, stock, images and SKU cards, and the actions for adding to cart, adding to
 * often-bought, chat and search. They also check refreshing stock for a delivery region, opening
 * without a main image, and switching to another SKU only on a click.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * 商品详情（旧版）：打开自营与京东商品、其他 SKU、收货地址、图片、购物车、沟通、加购、常买、搜索
 */
public class MalProductDetailPluginTest {

    /**
     * Opens JD SKU 100012043978 as a platform goods page (productsource=2).
     */
    private static final String JD = "open mal_productdetail productJdSku=100012043978 productsource=2";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "data detail.json", "data monitor.json", "login 2 100");
    }

    @Test
    public void ownGoodsOpensAndItsActionsRun() {
        // One run opens own goods 1001 and then fires each header action in turn; the assertions
        // below pick each result out of the combined output.
        String out = host.run("open mal_productdetail productSelfId=1001", "click imageap2", "op addcart", "op add2oftenbuy", "op wechat",
                "search searchap 纸");
        assertTrue(out, out.contains("setText name = A4纸\t70g 白（商品编码：G1001）") && out.contains("setValue availableqty = 100"));
        assertTrue(out, out.contains("setUrl imageap = http://localhost:8080/ierp/attachment/download.do?path=a4-1.png"));
        assertTrue(out, out.contains("successNotification: A4纸\t添加购物车成功。") && out.contains("successNotification: 商品添加我的常买成功。"));
        assertTrue(out, out.contains("message: 供应商未开通在线沟通。"));
        assertTrue(out, out.contains("showForm mal_searchlist MainNewTabPage {searchText=纸, searchFields=[name, number]}"));
    }

    @Test
    public void jdGoodsShowsSkuCardsStockAndNoChat() {
        String out = host.run(JD, "op wechat");
        assertTrue(out, out.contains("setValue skuids1[1] = [100012043979]") && out.contains("setText stock = 有货"));
        assertTrue(out, out.contains("message: 第三方商城暂不支持发起客服沟通。"));
        // Changing the delivery region refreshes the stock and the delivery promise text.
        out = host.run("set admindivisionfield 93");
        assertTrue(out, out.contains("setText stock = 有货\n[mal_productdetail] setConent promisetips = <div>由“厂商”发货，并提供售后服务。下单后预计2天内送达。</div>"));
    }

    @Test
    public void jdGoodsWithoutAMainImageStillOpens() {
        // Adds a JD goods record with no image, to show the page opens with an empty image URL and
        // no error.
        Store.loadJson("{\"jd_goods\": [{\"id\": 9009, \"sku\": \"100012049999\", \"name\": \"无图商品\", \"price\": 9, \"stock\": 5}]}");
        String out = host.run("open mal_productdetail productJdSku=100012049999 productsource=2");
        assertTrue(out, !out.contains("error:") && out.contains("setUrl imageap = \n"));
    }

    @Test
    public void anotherSkuCardOpensItsPageOnlyWhenTheUserClicks() {
        // Just opening must not open another page; only the row click on SKU card 1 opens the
        // sibling SKU and closes the current page.
        assertFalse(host.run(JD).contains("showForm"));
        String out = host.run("row entryentity1 1");
        assertTrue(out, out.contains("showForm mal_productdetail MainNewTabPage {productsource=2, productJdSku=100012043979}"));
        assertTrue(out, out.endsWith("[mal_productdetail] close\n"));
        assertEquals("100012043979", host.view().getModel().getValue("product_pk"));
    }
}
