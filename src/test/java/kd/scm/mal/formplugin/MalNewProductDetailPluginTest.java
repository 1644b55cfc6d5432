/*
 * Tests the new goods detail page for own goods 1001 (OWN) and for third-party goods by sku. setUp
 * loads goods, search and detail data and logs in as user 2 of org 100. Tests then open the page,
 * come back to it with DETAIL after actions that open other forms, and check the log and the
 * model. Several tests first save mal_sysparam 1 to turn on ladder prices or the new search
 * version, which changes what the page loads. detail_more supplies goods 1012 and 1013.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * 商品详情（新版）：打开自营与京东商品、图片与视频、购物车、供应商搜索、比价、切换 SKU、数量、组织、页签、加购、常买、沟通、
 * 价格监控、阶梯价、电商同步、刷新与释放
 */
public class MalNewProductDetailPluginTest {

    /**
     * Opens own goods 1001; other tests swap in another id with replace.
     */
    private static final String OWN = "open mal_newproductdetail productSelfId=1001 productsource=1";
    /**
     * Brings the detail form back into focus after a child form opened.
     */
    private static final String DETAIL = "switch mal_newproductdetail";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "data search_v1.json", "data detail.json", "login 2 100");
    }

    private Object value(String field) {
        return host.view().getModel().getValue(field);
    }

    @Test
    public void ownGoodsOpensWithPriceSkusRecommendationsAndHistory() {
        // Opening shows the name with its spec, the price 25, the sale attributes as clickable
        // values, the recommended-goods child form and an empty comment tab. It also writes a
        // browsing-history row for the user.
        String out = host.run(OWN);
        assertTrue(out, out.contains("[mal_newproductdetail] setText name = A4纸\t70g 白"));
        assertTrue(out, out.contains("setValue price = 25"));
        assertTrue(out, out.contains("addControls similar_container [attr_flex-1 [salename_label-1, attrvalue_flex-1 [attrvalue-1-attr_1, attrvalue-1-attr_2]]]"));
        assertTrue(out, out.contains("showForm mal_recommendedgoods InContainer target=flexpanelap_recommend"));
        assertTrue(out, out.contains("updateControlMetadata tabcomment {text={zh_CN=商品评价（0）}}"));
        assertTrue(host.run("query mal_browsinghistory goods user = 2").endsWith("{goods=1001}\n"));
    }

    @Test
    public void jdGoodsOpensWithItsStockAndNoChat() {
        // Third-party goods show their stock as text and refuse the chat operation.
        String out = host.run("open mal_newproductdetail productJdSku=100012043978 productsource=2", DETAIL, "op wechat");
        assertTrue(out, out.contains("setValue price = 4999") && out.contains("setText stock = 有货"));
        assertTrue(out, out.endsWith("message: 第三方商城暂不支持发起客服沟通。\n"));
    }

    @Test
    public void picturesVideoCartAndSupplierSearch() {
        // The image click swaps the main picture and the video button sets the video source. The
        // cart area opens the new cart, and the supplier link searches goods by supplier name with
        // a like match, finding 5.
        String out = host.run(OWN, DETAIL, "click imageap2", "click beforevideobtn", "click mycartflex", DETAIL, "click supplier");
        assertTrue(out, out.contains("setUrl imageap = http://localhost:8080/ierp/attachment/download.do?path=a4-1.png"));
        assertTrue(out, out.contains("setSrc videoap = http://localhost:8080/ierp/attachment/download.do?path=video/a4.mp4"));
        assertTrue(out, out.contains("showForm mal_newshopcart NewWindow {opentype=NewWindow}"));
        assertTrue(out, out.contains("showForm mal_newsearch NewWindow {searchText=办公伙伴, searchFields=[supplier], searchfield=suppliername|like, opentype=NewWindow}"));
        assertTrue(out, out.contains("[mal_newsearch] setText labelnum = 5"));
    }

    @Test
    public void anotherSkuReplacesTheGoods() {
        // Clicking the second attribute value loads the sibling sku, with its own spec and its
        // price of 27.
        String out = host.run(OWN, DETAIL, "click attrvalue-1-attr_2");
        assertTrue(out, out.contains("setText name = A4纸\t70g 黄") && out.contains("setValue price = 27"));
    }

    @Test
    public void quantityOfZeroIsRevertedAndLadderPricesFollowTheQuantity() {
        // Ladder prices are switched on in the system parameters before the page opens.
        host.run("open mal_sysparam pkId=1", "set latestladderprice true", "op save", "close", OWN, DETAIL);
        String out = host.run("set addqty 0");
        // A quantity of 0 is set back to 1.
        assertTrue(out, out.contains("setValue addqty = 0\n[mal_newproductdetail] setValue addqty = 1\n"));
        // Quantity 10 falls in the band priced 22, and quantity 3 in the band priced 25.
        host.run("set addqty 10");
        assertEquals("22", value("ladprice").toString());
        host.run("set addqty 3");
        assertEquals("25", value("ladprice").toString());
    }

    @Test
    public void orgChangeReloadsTheGoodsForThatOrg() {
        host.run(OWN, DETAIL);
        // Changing the org resets the caption first and reopens the package tab with orgid 200.
        String out = host.run("set header_org 200");
        assertTrue(out, out.startsWith("[mal_newproductdetail] setValue header_org = bos_org#200\n[mal_newproductdetail] executeClientCommand setCaption [A4纸]"));
        assertTrue(out, out.contains("showForm mal_package InContainer target=tab_pakage_page1 {orgid=200,"));
    }

    @Test
    public void jdGoodsShipToAnotherAreaRefreshesItsDeliveryPromise() {
        // Setting delivery area 194 refreshes the delivery-promise text for that area.
        String out = host.run("data detail_more.json", "open mal_newproductdetail productJdSku=100012043978 productsource=2", DETAIL,
                "set admindivisionfield 194");
        assertTrue(out, out.contains("setConent promisetips = <div>由京东发货并提供售后服务。下单后预计1天内送达。</div>\n"));
    }

    @Test
    public void minimumOrderAboveOneWithLadderPricesStartsAtTheMinimum() {
        // Goods 1012 opens with quantity 3 and ladder price 1100, and no error is raised.
        String out = host.run("data detail_more.json", "open mal_sysparam pkId=1", "set latestladderprice true", "op save", "close",
                OWN.replace("1001", "1012"), DETAIL);
        assertFalse(out, out.contains("error:"));
        assertEquals("3", value("addqty").toString());
        assertEquals("1100", value("ladprice").toString());
    }

    @Test
    public void mappedMaterialShowsByNumberAndName() {
        // Goods 1012 is mapped to a material, shown by number in one field and by name in another.
        host.run("data detail_more.json", OWN.replace("1001", "1012"), DETAIL);
        assertEquals("WL-1201", ((DynamicObject) value("materialnumber")).getString("number"));
        assertEquals("打印机", ((DynamicObject) value("materialname")).getString("name"));
    }

    @Test
    public void recommendInNewSearchModeListsGoodsOfTheSameName() {
        // With malversion on, recommendations come from mal_recommendedgoods_v1 and list only
        // goods 1013, which has the same name.
        host.run("data detail_more.json", "open mal_sysparam pkId=1", "set malversion true", "op save", "close",
                OWN.replace("1001", "1012"), "switch mal_recommendedgoods_v1");
        assertEquals("1013", host.view().getModel().getValue("searchgoods_pk", 0));
        assertEquals(1, host.view().getModel().getEntryRowCount("search_entryentity"));
    }

    @Test
    public void goodsSoldOnlyToTheLoginOrgCanBeAddedThere() {
        // When logged into org 200, goods 1004 can be added. After a pool row with mallstatus A is
        // loaded for it, org 100 sees the not-for-sale caption.
        String out = host.run("login 2 200", OWN.replace("1001", "1004"));
        assertTrue(out, out.contains("updateControlMetadata add_cart_btn {text=加入购物车}\n[mal_newproductdetail] setEnable true add_cart_btn\n"));
        Store.loadJson("{\"pmm_prodpool\": [{\"id\": 2099, \"goods\": 1004, \"mallstatus\": \"A\", \"salestatus\": \"A\"}]}");
        out = host.run("login 2 100", OWN.replace("1001", "1004"));
        assertTrue(out, out.contains("updateControlMetadata add_cart_btn {text=该组织不可售，逛逛其他}"));
    }

    @Test
    public void tabsOpenCommentsSameClassAndSameKind() {
        // Each tab opens its child form in its own container, and the package tab caption is set
        // from the package name.
        String out = host.run(OWN, DETAIL, "tab tabap tabcomment", DETAIL, "tab tabap tabsameclassgoods", DETAIL, "tab tabap samekindgoods_tab");
        assertTrue(out, out.contains("showForm mal_goodsallcomment InContainer target=commenttab_container {commentPageSource=mal_newproductdetail, goodsId=1001}"));
        assertTrue(out, out.contains("showForm mal_sameclassgoods InContainer target=sameclastab_container"));
        assertTrue(out, out.contains("setText tab_pakage_page1 = 办公套装"));
        out = host.run(DETAIL, "tab tab_pakage tab_pakage_page1");
        assertTrue(out, out.contains("showForm mal_package InContainer target=tab_pakage_page1"));
    }

    @Test
    public void addToCartAndOftenBuy() {
        // Adding to the cart raises the loaded paper line to qty 3, and the often-buy add
        // succeeds.
        String out = host.run(OWN, DETAIL, "op addcart", "op add2oftenbuy");
        assertTrue(out, out.contains("successNotification: A4纸\t添加购物车成功。"));
        assertTrue(out, out.contains("successNotification: A4纸\t商品添加我的常买成功。"));
        assertEquals("[query mal_shopcartbill] {goods=1001, qty=3}\n", host.run("query mal_shopcartbill goods,qty"));
    }

    @Test
    public void compareFromTheDetailAndItsListLink() {
        // The compare button adds the goods to the comparison (count 1). Deleting it from the list
        // then sends a form action to the recommended-goods form.
        String out = host.run(OWN, DETAIL, "click autocompare", DETAIL, "link compare_entryentity compare_delete 0");
        assertTrue(out, out.contains("setValue compare_num = 1"));
        assertTrue(out, out.endsWith("sendFormAction mal_recommendedgoods\n"));
    }

    @Test
    public void chatWithOwnSupplierNeedsItsChatAccount() {
        // Own goods whose supplier has no chat account are refused.
        String out = host.run(OWN, DETAIL, "op wechat");
        assertTrue(out, out.endsWith("message: 供应商未开通在线沟通。\n"));
    }

    @Test
    public void priceMonitorWithoutDataAndLadderPriceForm() {
        // With no price data, the monitor shows a tip instead of a form, while the ladder form
        // opens for goods 1001 in org 100.
        String out = host.run(OWN, DETAIL, "op queryhistoryprice", "op viewladderprice");
        assertTrue(out, out.contains("tipNotification: 暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。"));
        assertTrue(out, out.contains("showForm pbd_ladderprice Modal {goodsId=1001, orgId=100, status=1}"));
    }

    @Test
    public void releaseDropsTheCachedGoodsAndChildrenRefreshThePage() {
        // Both the refresh from updateview and the close are logged, in that order.
        String out = host.run(OWN, DETAIL, "op updateview", "close");
        assertTrue(out, out.contains("[mal_newproductdetail] updateView\n"));
        assertTrue(out, out.endsWith("[mal_newproductdetail] close\n"));
    }
}
