/*
 * Tests the older search list mal_searchlist. Most tests open OPEN and then read the rows through
 * names(). Sorting, price range, category and mall labels, and the signed-goods checkbox are each
 * checked by the order of those names and by the counts, badges and button styles the form writes
 * out. Cart and often-buy are checked against the records a query returns.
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
 * 商城搜索列表（旧版）：打开、关键字、排序、价格区间、分类与商城过滤、签约商品、详情、购物车、常买
 */
public class MalSearchListPluginTest {

    /**
     * Searches the keyword 纸 in the name field only.
     */
    private static final String OPEN = "open mal_searchlist searchText=纸 searchFields=[\"name\"]";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "login 2 100");
    }

    /** The rows' names as the last setValue of each row left them. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        int rows = host.view().getModel().getEntryRowCount("search_entryentity");
        for (int i = 0; i < rows; i++) {
            // String.valueOf turns an empty cell into "null" instead of throwing, and split keeps
            // only the text before the first tab.
            names.add(String.valueOf(host.view().getModel().getValue("searchgoods_name", i)).split("\t")[0]);
        }
        return names;
    }

    @Test
    public void keywordOpensOwnAndJdGoodsWithFilterLabels() {
        String out = host.run(OPEN);
        // There are three hits: two own goods and one third-party goods. They give category panels
        // 01 and 671, mall panels mal_1 and mal_2, and a count of 3.
        assertEquals("[A4纸, 复印纸, 京东A4纸]", names().toString());
        assertTrue(out, out.contains("setText labelnum = 3\n"));
        assertTrue(out, out.contains("addControls categoryfiltercontainer [filterpanel_01, filterpanel_671]"));
        assertTrue(out, out.contains("addControls malfiltercontainer [mal_1, mal_2]"));
        assertTrue(out, out.contains("setValue qysp[0] = 签约商品") && out.contains("setValue pricedown[0] = 降价"));
    }

    @Test
    public void jdCategoryAndSalesStrategyOpenTheirGoods() {
        // With the category-number flag, the text 670 is searched as a category number and no
        // fields are given.
        host.run("open mal_searchlist searchText=670 searchFields=[] isSearchByJDCatNum=1");
        assertEquals("[打印机, 笔记本电脑]", names().toString());
        // strategy=sales orders the goods by sales, with 签字笔 first and 复印纸 second.
        host.run("open mal_searchlist searchText=any searchFields=[\"name\"] strategy=sales");
        assertEquals("签字笔", names().get(0));
        assertEquals("复印纸", names().get(1));
    }

    @Test
    public void searchBoxSearchesAgainWithoutTheCategoryPickedBefore() {
        // A category is picked and then a new search for 笔 runs; all three 笔 hits come back, so
        // the category picked before is dropped.
        host.run(OPEN, "click filterpanel_01", "search searchap 笔");
        assertEquals("[签字笔, 笔记本, 笔记本电脑]", names().toString());
        // In this list, the first price click sorts from highest price to lowest.
        host.run("click btnprice");
        assertEquals("[笔记本电脑, 笔记本, 签字笔]", names().toString());
    }

    @Test
    public void jdGoodsOfTwoCategoriesGetALabelEach() {
        // search_more.json adds third-party goods in a second category, which gets its own panel,
        // 672.
        String out = host.run("data search_more.json", OPEN);
        assertTrue(out, out.contains("addControls categoryfiltercontainer [filterpanel_01, filterpanel_671, filterpanel_672]"));
    }

    @Test
    public void priceSortTogglesAndBadgesFollowTheRows() {
        String out = host.run(OPEN, "click btnprice");
        assertEquals("[复印纸, 京东A4纸, A4纸]", names().toString());
        // The badges follow their goods when rows move: after sorting, A4纸 is row 2, so its signed
        // and price-drop badges are shown on row 2. The price button then reads 价格↓ and is filled.
        assertTrue("signed badge stays on A4纸, now row 2", out.endsWith("setChildVisible search_entryentity[2].qysp true\n"
                + "[mal_searchlist] setChildVisible search_entryentity[2].pricedown true\n"
                + "[mal_searchlist] clientAction updateControlMetadata [btnprice, {bc=#FC8555, text=价格↓, fc=#FFFFFF}]\n"
                + "[mal_searchlist] clientAction updateControlMetadata [btncomplex, {bc=, fc=#FC8555}]\n"
                + "[mal_searchlist] clientAction updateControlMetadata [btnsales, {bc=, fc=#FC8555}]\n"));
        // A second click reverses the order to lowest price first.
        host.run("click btnprice");
        assertEquals("[A4纸, 京东A4纸, 复印纸]", names().toString());
        host.run("click btnsales");
        assertEquals("复印纸", names().get(0));
        // complex sort brings back the order the search first gave.
        host.run("click btncomplex");
        assertEquals("[A4纸, 复印纸, 京东A4纸]", names().toString());
    }

    @Test
    public void priceRangeNeedsNumbers() {
        // "1a" is not a number, so confirming gives the price message.
        String out = host.run(OPEN, "set textfieldprice0 1a", "click btnconfirm");
        assertTrue(out, out.endsWith("message: 请输入正确的价格。\n"));
        out = host.run("set textfieldprice0 20", "set textfieldprice1 100", "click btnconfirm");
        // The range 20 to 100 keeps A4纸 and 京东A4纸.
        assertEquals("[A4纸, 京东A4纸]", names().toString());
    }

    @Test
    public void categoryAndMallLabelsFilter() {
        // Category 01 keeps only the two own goods.
        host.run(OPEN, "click filterpanel_01");
        assertEquals("[A4纸, 复印纸]", names().toString());
        // Clicking filterpanel_-1 and then mal_2 leaves only 京东A4纸.
        host.run("click filterpanel_-1", "click mal_2");
        assertEquals("[京东A4纸]", names().toString());
    }

    @Test
    public void signedGoodsFilterHoldsThroughSortAndCount() {
        // The signed-only filter holds through a price sort and a switch back to complex sort, and
        // the count follows it down to 1.
        String out = host.run(OPEN, "set cbqysp true", "click btnprice", "click btncomplex");
        assertEquals("[A4纸]", names().toString());
        assertTrue(out, out.contains("setText labelnum = 1\n") && out.endsWith(lastStyles()));
    }

    private static String lastStyles() {
        // After complex sort is picked, its button is filled and the price and sales buttons go
        // back to outlined.
        return "[mal_searchlist] clientAction updateControlMetadata [btnprice, {bc=, fc=#FC8555}]\n"
                + "[mal_searchlist] clientAction updateControlMetadata [btncomplex, {bc=#FC8555, fc=#FFFFFF}]\n"
                + "[mal_searchlist] clientAction updateControlMetadata [btnsales, {bc=, fc=#FC8555}]\n";
    }

    @Test
    public void detailCartAndOrdersOpen() {
        // The third-party row opens the older detail form by its sku, while the cart and order
        // panels open new tab pages.
        String out = host.run(OPEN, "link search_entryentity searchgoods_name 2", "click mycartflex", "click myorderflex");
        assertTrue(out, out.contains("showForm mal_productdetail MainNewTabPage caption=京东A4纸\tnull {productJdSku=100011111111}"));
        assertTrue(out, out.contains("showForm mal_shopcart MainNewTabPage {}"));
        assertTrue(out, out.contains("showForm mal_newshopcenter MainNewTabPage {showFormId=mal_order}"));
    }

    @Test
    public void addToCartAndOftenBuyForOwnAndJdGoods() {
        String out = host.run(OPEN, "select search_entryentity 1", "op addcart", "op add2oftenbuy",
                "select search_entryentity 2", "op add2oftenbuy");
        // Row 1 added to the cart raises the cart count to 2.
        assertTrue(out, out.contains("setText cartno = 2\n[mal_searchlist] successNotification: 复印纸\tA3\t添加购物车成功。"));
        assertTrue(out, out.contains("successNotification: 商品添加我的常买成功。\n[mal_searchlist] successNotification: 商品添加我的常买成功。"));
        // The often-buy records are keyed by goods number, G1006 for the own goods and the sku for
        // the third-party goods.
        assertEquals("[query mal_purscheme] {goodsentry.goods.number=G1006}\n[query mal_purscheme] {goodsentry.goods.number=100011111111}\n",
                host.run("query mal_purscheme goodsentry.goods.number"));
    }
}
