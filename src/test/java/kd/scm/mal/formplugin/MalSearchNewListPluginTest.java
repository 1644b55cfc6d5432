/*
 * Tests the newer search list mal_newsearch. OPEN searches 笔记本 by name in a new window and gives
 * two hits, one from each source. The tests then sort, narrow by price, source, brand and the
 * signed flag, tick compare boxes, and add to the cart or to often-buy. Rows are read through
 * names(). Compare ticks are stored as mal_comparerecord rows and checked with query, so adds and
 * removals are checked against what was stored.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 商城搜索列表（新版）：打开方式、搜索控件、排序、价格、来源/分类/品牌、签约、展开与收起、详情、比价、购物车、常买
 */
public class MalSearchNewListPluginTest {

    /**
     * showType=NewWindow is part of every open that uses this constant.
     */
    private static final String OPEN = "open mal_newsearch searchText=笔记本 searchFields=[\"name\"] showType=NewWindow";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "login 2 100");
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        int rows = host.view().getModel().getEntryRowCount("search_entryentity");
        for (int i = 0; i < rows; i++) {
            // As in the older list, only the text before the first tab of each name is kept.
            names.add(String.valueOf(host.view().getModel().getValue("searchgoods_name", i)).split("\t")[0]);
        }
        return names;
    }

    @Test
    public void keywordOpensGoodsOfEveryPlatformWithFacets() {
        String out = host.run(OPEN);
        // Row 0 is the third-party laptop and row 1 is own goods 1007.
        assertEquals("[笔记本电脑, 笔记本]", names().toString());
        assertTrue(out, out.contains("executeClientCommand setCaption [商城搜索]"));
        // The source filters are listed with source 2 before source 1, and there is a single brand
        // filter.
        assertTrue(out, out.contains("addControls sourcefiltercontainer [sourcefilter_2, sourcefilter_1]"));
        assertTrue(out, out.contains("addControls brandfiltercontainer [brandfilter_1_802]"));
        assertTrue("third-party goods keep the signed badge", out.contains("setChildVisible search_entryentity[0].qysp true\n[mal_newsearch] setChildVisible search_entryentity[1].pricedown false"));
        // The price-drop text is set on row 1 even though its badge is hidden, so the text and the
        // visibility are set separately.
        assertTrue(out, out.contains("setValue pricedown[1] = 降价"));
    }

    @Test
    public void categoryStrategyAndRecommendationOpenTheirGoods() {
        // An empty keyword with category 01, source 1 and level 3 lists four own goods; the
        // non-numeric level "a" gives a count of 0.
        host.run("open mal_newsearch searchText= searchFields=01 source=1 level=3");
        assertEquals("[A4纸, 签字笔, 复印纸, 笔记本]", names().toString());
        String out = host.run("open mal_newsearch searchText=x searchFields=01 source=1 level=a");
        assertTrue(out, out.contains("setText labelnum = 0\n"));
        // A promotion with the sales strategy lists its goods in sales order.
        host.run("open mal_newsearch strategy=sales promotionId=1 platform=1");
        assertEquals("[签字笔, 复印纸, A4纸]", names().toString());
        // searchParam carries a product, source and category number, and the list shows 签字笔 and
        // 复印纸.
        host.run("open mal_newsearch searchParam={\"productId\":\"1001\",\"source\":\"1\",\"categoryNumber\":\"01\"}");
        assertEquals("[签字笔, 复印纸]", names().toString());
    }

    @Test
    public void searchControlSearchesAgain() {
        // The custom click carries the field to search and a percent-encoded input, and runs the
        // search again.
        host.run(OPEN, "custom searchcontrol click {\"select\":\"name\",\"input\":\"%E7%BA%B8\"}");
        assertEquals("[A4纸, 复印纸]", names().toString());
    }

    @Test
    public void searchControlPriceRangeTakesTheBoundsGivenAndTaxPriceWithoutShopPrice() {
        host.run("data search_more.json", OPEN, "set textfieldprice0 20", "custom searchcontrol click {\"select\":\"name\",\"input\":\"%E7%BA%B8\"}");
        // With only a lower bound of 20, three goods remain; search_more.json supplies the extra
        // goods here.
        assertEquals("[A4纸, 复印纸, 牛皮纸]", names().toString());
        host.run("set textfieldprice1 60", "custom searchcontrol click {\"select\":\"name\",\"input\":\"%E7%BA%B8\"}");
        // Adding an upper bound of 60 drops 复印纸.
        assertEquals("[A4纸, 牛皮纸]", names().toString());
    }

    @Test
    public void priceSortTogglesAndSalesSortsBySales() {
        String out = host.run(OPEN, "click btnprice");
        assertEquals("[笔记本, 笔记本电脑]", names().toString());
        // Unlike the older list, the first price click sorts from lowest price to highest and
        // shows 价格↑.
        assertTrue(out, out.contains("[btnprice, {bc=themeColor, text=价格↑, fc=#FFFFFF}]"));
        host.run("click btnprice");
        assertEquals("[笔记本电脑, 笔记本]", names().toString());
        host.run("custom searchcontrol click {\"select\":\"name\",\"input\":\"%E7%AC%94\"}", "click btnsales");
        assertEquals("签字笔", names().get(0));
    }

    @Test
    public void priceRangeAndFacetsFilterAndCount() {
        // A lower bound of 100 keeps only the laptop.
        host.run(OPEN, "set textfieldprice0 100", "click btnconfirm");
        assertEquals("[笔记本电脑]", names().toString());
        // Resetting the bound to 0 and clicking source 1 leaves only the own notebook.
        host.run("set textfieldprice0 0", "click btnconfirm", "click sourcefilter_1");
        assertEquals("[笔记本]", names().toString());
        String out = host.run("click btncomplex");
        // complex sort recounts the list as it is filtered, giving 1.
        assertTrue("count of the filtered list", out.contains("setText labelnum = 1"));
        // sourcefilter_all clears the source filter before the brand filter is applied.
        host.run("click sourcefilter_all", "click brandfilter_1_802");
        assertEquals("[笔记本]", names().toString());
    }

    @Test
    public void signedGoodsOnly() {
        host.run(OPEN, "set cbqysp true");
        assertEquals("[笔记本电脑]", names().toString());
    }

    @Test
    public void moreOpensTheHiddenLabelsAndFoldSummarizes() {
        // categorymore shows the hidden labels, and fold writes a summary of the source choice.
        String out = host.run(OPEN, "op categorymore", "op fold");
        assertTrue(out, out.contains("setVisible true categorycut"));
        assertTrue(out, out.contains("setValue selected_source = 商品来源：不限"));
    }

    @Test
    public void goodsLinkOpensNewDetailPage() {
        String out = host.run(OPEN, "link search_entryentity searchgoods_name 0");
        // Third-party goods open the new detail page by sku with productsource 2.
        assertTrue(out, out.contains("showForm mal_newproductdetail NewWindow caption=笔记本电脑\t {productJdSku=100012043978, productsource=2}"));
    }

    @Test
    public void pickingGoodsOpensDetailAsAModalThatAnswersThePicker() {
        String out = host.run("open mal_pickgoods searchText=笔记本 searchFields=[\"name\"]", "link search_entryentity searchgoods_name 1");
        // Opened from the picker, the detail is modal and carries origin=mal_pickgoods, so it can
        // answer the picker.
        assertTrue(out, out.contains("[mal_pickgoods] showForm mal_newproductdetail Modal caption= {productSelfId=1007, productsource=1, origin=mal_pickgoods}"));
    }

    @Test
    public void compareTicksAreKeptAndLimited() {
        host.run(OPEN, "set cb_compare true 0", "set cb_compare true 1");
        // Each tick is stored at once, in tick order.
        assertEquals("[query mal_comparerecord] {goods=1005}\n[query mal_comparerecord] {goods=1007}\n", host.run("query mal_comparerecord goods"));
        host.run("set cb_compare false 0");
        // Unticking removes that goods' record.
        assertEquals("[query mal_comparerecord] {goods=1007}\n", host.run("query mal_comparerecord goods"));
        // These ticks, in a new search and then in a reopened list, take the stored total past
        // four.
        String out = host.run("custom searchcontrol click {\"select\":\"name\",\"input\":\"%E7%BA%B8\"}",
                "set cb_compare true 0", "set cb_compare true 1",
                "open mal_newsearch searchText=笔 searchFields=[\"name\"]", "set cb_compare true 0", "set cb_compare true 1");
        assertTrue(out, out.contains("errorNotification: 最多只能选择4个商品进行比价。"));
    }

    @Test
    public void aRefusedCompareTickDoesNotSwallowTheNext() {
        // search_offshelf.json makes the goods in row 1 refused for compare.
        String out = host.run(OPEN, "data search_offshelf.json", "set cb_compare true 1", "set cb_compare true 0");
        assertTrue(out, out.contains("选择的商品中有商品无法加入比价，请联系商家或管理员。"));
        // The refusal must not block the next tick, so row 0's goods 1005 is still stored.
        assertEquals("[query mal_comparerecord] {goods=1005}\n", host.run("query mal_comparerecord goods"));
    }

    @Test
    public void soldOutJdGoodsAsksBeforeAddingToCart() {
        // The third-party printer is sold out, so adding it to the cart first asks Yes or No.
        String out = host.run("open mal_newsearch searchText=打印 searchFields=[\"name\"]", "select search_entryentity 0", "op addcart");
        assertTrue(out, out.endsWith("confirm YesNo: 该商品库存不足，确定要加入购物车吗？\n"));
        // Answering No must leave no cart record for goods 1008.
        out = host.run("confirm No", "query mal_shopcartbill goods");
        assertTrue(out, !out.contains("goods=1008"));
        // Running the add again and answering Yes adds it.
        out = host.run("op addcart", "confirm Yes");
        assertTrue(out, out.endsWith("successNotification: 打印机\t\t添加购物车成功。\n"));
    }

    @Test
    public void offShelfOwnGoodsIsNotAddedToCart() {
        // With the off-shelf data loaded after opening, the own goods in row 1 is refused when
        // added to the cart.
        String out = host.run(OPEN, "data home_offshelf.json", "data search_offshelf.json", "select search_entryentity 1", "op addcart");
        assertTrue(out, out.contains("errorNotification: 商品已下架，无法加入购物车。"));
    }

    @Test
    public void oftenBuyTakesOwnAndPricedJdGoods() {
        String out = host.run(OPEN, "select search_entryentity 1", "op add2oftenbuy", "select search_entryentity 0", "op add2oftenbuy");
        assertTrue(out, out.contains("successNotification: 笔记本\tB5\t加入常买成功。"));
        assertTrue(out, out.contains("successNotification: 笔记本电脑\t\t加入常买成功。"));
        // The often-buy records follow the order of the adds: own 1007 first, then the priced
        // third-party 1005.
        assertEquals("[query mal_purscheme] {goodsentry.goods=1007}\n[query mal_purscheme] {goodsentry.goods=1005}\n",
                host.run("query mal_purscheme goodsentry.goods"));
    }
}
