/*
 * Exercises the card-style home page through the Host stub. setUp loads home data, logs in as user
 * 2 of org 100 and opens mal_home_card in a new window, keeping the opening log in opened for the
 * first test. Later tests search and click cards and add-to buttons, then check the forms shown,
 * the notifications and the stored cart and often-buy records.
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

/**
 * 卡片式首页：商品卡片、搜索、详情、购物车、订单、加入购物车和常买
 */
public class MalCardMainPagePluginTest {

    private Host host;
    private String opened;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        // Every form opened from this home in these tests shows as NewWindow in the log.
        opened = host.run("data home.json", "login 2 100", "open mal_home_card customfilter={\"opentype\":\"NewWindow\"}");
    }

    @Test
    public void homeShowsSaleableGoodsOnSaleByCategory() {
        // The cart count starts at 1 from the loaded data. The cards list only goods that are on
        // shelf and sold to org 100, so an off-shelf item and an item not sold to this org must be
        // absent.
        assertTrue(opened, opened.contains("setValue currency = bd_currency#1"));
        assertTrue(opened, opened.contains("setText cartno = 1"));
        assertTrue(opened, opened.contains("setValue searchgoods_name0[0] = A4纸\n"));
        assertTrue(opened, opened.contains("setValue searchgoods_name0[1] = 签字笔\n"));
        // Card group 1 shows the third-party goods by its sku, with a source label.
        assertTrue(opened, opened.contains("setValue searchgoods_pk1[0] = 100012043978\n[mal_home_card] setValue productgoods_source1[0] = 京东"));
        assertFalse("off the shelf", opened.contains("订书机"));
        assertFalse("not sold to this org", opened.contains("文件柜"));
    }

    @Test
    public void searchOpensSearchListWithTheText() {
        String out = host.run("search searchap 打印纸");
        assertTrue(out, out.contains("showForm mal_searchlist NewWindow {searchText=打印纸, searchFields=[name, number]}"));
    }

    @Test
    public void cardLinkAndImageOpenGoodsDetail() {
        // Uses a name link on group 0, a row click on group 1 and an image click. switch brings
        // focus back to the home after each form that opens.
        String out = host.run("link search_entryentity0 searchgoods_name0 1", "switch mal_home_card", "row search_entryentity1 0",
                "switch mal_home_card", "click card_img_content-1");
        // Own goods open the detail with productSelfId, and platform goods open it with
        // productJdSku.
        assertTrue(out, out.contains("showForm mal_productdetail NewWindow caption=签字笔 {productSelfId=1002}"));
        assertTrue(out, out.contains("showForm mal_productdetail NewWindow caption=笔记本电脑 {productJdSku=100012043978}"));
    }

    @Test
    public void cartAndOrderEntriesOpenCartAndMyOrders() {
        String out = host.run("click cartno", "switch mal_home_card", "click myorderflex");
        assertTrue(out, out.contains("showForm mal_shopcart NewWindow {}"));
        assertTrue(out, out.contains("showForm mal_newshopcenter NewWindow {showFormId=mal_order}"));
    }

    @Test
    public void addToCartRaisesQtyOrAddsLineAndCounts() {
        // Adds the paper already in the cart and the laptop that is not yet in it. The first
        // raises the existing line, and the second adds a line and lifts the cart count to 2.
        String out = host.run("select search_entryentity0 0", "click add_cart_btn-0",
                "select search_entryentity1 0", "click add_cart_btn-1");
        assertTrue(out, out.contains("successNotification: A4纸\t添加购物车成功。"));
        assertTrue(out, out.contains("setText cartno = 2\n[mal_home_card] successNotification: 笔记本电脑\t添加购物车成功。"));
        String cart = host.run("query mal_shopcartbill goods,qty,taxamount");
        // The paper line goes to qty 3 with amount 75 (3 x 25), and the laptop gets a new line of
        // 1 at 4999.
        assertEquals("[query mal_shopcartbill] {goods=1001, qty=3, taxamount=75}\n"
                + "[query mal_shopcartbill] {goods=1005, qty=1, taxamount=4999}\n", cart);
    }

    @Test
    public void jdGoodsLineKeepsItsSkuAndTheJdPrice() {
        // With cart_more loaded, the laptop line stores its sku in remark and its tax price is
        // 4899.
        host.run("data cart_more.json", "select search_entryentity1 0", "click add_cart_btn-1");
        assertEquals("[query mal_shopcartbill] {remark=100012043978, taxprice=4899}\n", host.run("query mal_shopcartbill remark,taxprice goods = 1005"));
    }

    @Test
    public void goodsTakenOffTheShelfIsNotAddedToCart() {
        // With the goods taken off the shelf, the add fails and the existing line stays at qty 2.
        String out = host.run("data home_offshelf.json", "select search_entryentity0 0", "click add_cart_btn-0");
        assertTrue(out, out.contains("errorNotification: A4纸\t添加购物车失败。"));
        assertTrue(host.run("query mal_shopcartbill qty").contains("{qty=2}"));
    }

    @Test
    public void addToOftenBuyKeepsEachGoodsOnce() {
        // The second click on the same paper card is refused with a tip, so the scheme holds each
        // goods once.
        String out = host.run("select search_entryentity1 0", "click add_oftenbuy_btn-1",
                "select search_entryentity0 1", "click add_oftenbuy_btn-0", "click add_oftenbuy_btn-0");
        assertTrue(out, out.contains("successNotification: 商品添加我的常买成功。\n[mal_home_card] successNotification: 商品添加我的常买成功。\n"
                + "[mal_home_card] tipNotification: 该商品已在我的常买中。"));
        String scheme = host.run("query mal_purscheme number,name,goodsentry.goods");
        // Both goods land in the user's scheme number 2, named 我的常买, in the order they were added.
        assertEquals("[query mal_purscheme] {number=2, name=我的常买, goodsentry.goods=1005}\n"
                + "[query mal_purscheme] {number=2, name=我的常买, goodsentry.goods=1002}\n", scheme);
    }
}
