/*
 * Tests the paged search mal_newsearch_v1. OPEN searches 纸; PAGED opens with a JSON parameter of
 * page size 2 and empty text, so the hits span several pages. Values such as total and
 * current_page are read from the model header. Filter bars, selected chips and page buttons are
 * found by the control ids the form writes out.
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
 * 商城搜索（V1）：打开、未找到、关键字与联想、排序、价格、分页、筛选项与已选项、更多、详情、阶梯价、数量改价、比价、购物车、常买、
 * 收起、卡片/列表、采购组织、外部电商搜索
 */
public class MalSearchNewListV1PluginTest {

    private static final String OPEN = "open mal_newsearch_v1 searchText=纸";
    /**
     * With a page size of 2 and no text, the hits spread over several pages for the paging tests.
     */
    private static final String PAGED = "open mal_newsearch_v1 param_search={\"pageSize\":2,\"searchText\":\"\"}";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "data search_v1.json", "login 2 100");
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        int rows = host.view().getModel().getEntryRowCount("search_entryentity");
        for (int i = 0; i < rows; i++) {
            // Unlike the other lists, the name cell is used whole, with no tab split.
            names.add(String.valueOf(host.view().getModel().getValue("searchgoods_name", i)));
        }
        return names;
    }

    private Object value(String field) {
        return host.view().getModel().getValue(field);
    }

    @Test
    public void keywordOpensHitsWithFilterBarsAndPages() {
        String out = host.run(OPEN);
        assertEquals("[A4纸, 复印纸]", names().toString());
        // Each filter bar is a title flex followed by a value flex. The total is 2 and the
        // external-search button is shown.
        assertTrue(out, out.contains("addControls filter_container [1575581956186615808_filterbarflex [1575581956186615808_filtertitileflex [1575581956186615808_titlelabel], 1575581956186615808_filtervalueflex [1575581956186615808_1]], 1575581956186615809_filterbarflex"));
        assertEquals(2, value("total"));
        assertTrue(out, out.contains("setVisible true btn_ec_search"));
    }

    @Test
    public void openingWithoutHitsKeepsTheNotFoundPanel() {
        String out = host.run("open mal_newsearch_v1 searchText=不存在");
        // With no hits, the empty-search form is embedded in flex_empty_content with the keyword.
        assertTrue(out, out.contains("showForm mal_emptysearch InContainer target=flex_empty_content {keyword=不存在}"));
        // Comparing the last show with the last hide checks that the not-found panel ends up
        // visible, even if it was hidden earlier in the same run.
        assertTrue(out, out.lastIndexOf("setVisible true flex_goods_not_found") > out.lastIndexOf("setVisible false flex_goods_not_found"));
    }

    @Test
    public void paramSearchPinsTheFirstGoods() {
        // firstgoodsid puts goods 1006 in row 0.
        host.run("open mal_newsearch_v1 param_search={\"pageSize\":5,\"searchText\":\"\"} firstgoodsid=1006");
        assertEquals("1006", host.view().getModel().getValue("searchgoods_pk", 0));
        // With a page size of 1, next_page shows the second hit.
        host.run("open mal_newsearch_v1 param_search={\"pageSize\":1,\"searchText\":\"纸\"}", "click next_page");
        assertEquals("[复印纸]", names().toString());
    }

    @Test
    public void promotionStrategyListsThePromotionsGoods() {
        host.run("open mal_newsearch_v1 strategy=sales promotionId=1 platform=1");
        assertEquals("[A4纸, 签字笔, 复印纸]", names().toString());
    }

    @Test
    public void searchBoxSearchesFromPageOneAndSuggests() {
        // Move to page 2 first, so the next step can show the page being reset.
        host.run(PAGED, "click next_page");
        assertEquals(2, value("current_page"));
        host.run("search searchap 纸");
        assertEquals("[A4纸, 复印纸]", names().toString());
        // A new search always starts from page 1.
        assertEquals(1, value("current_page"));
        String out = host.run("set esconfig_suggest 62", "suggest searchap 复", "click vector_clear");
        // Suggestion turns on only after the esconfig_suggest value is set; "复" then suggests 复印纸.
        assertTrue(out, out.contains("suggestions searchap [复印纸]\n"));
        // vector_clear empties the search box.
        assertTrue(out, out.contains("setSearchKey searchap = \n"));
    }

    @Test
    public void priceSortAndRangeSearchAgain() {
        host.run(PAGED, "click btnprice");
        // With a page size of 2, the price sort shows the first two goods of the sorted order.
        assertEquals("[签字笔, 笔记本]", names().toString());
        host.run("set textfieldprice0 100", "set textfieldprice1 2000", "click btnconfirm");
        // The range 100 to 2000 searches again and keeps the price order.
        assertEquals("[复印纸, 打印机]", names().toString());
    }

    @Test
    public void pagingMovesThroughTheHits() {
        String out = host.run(PAGED);
        // The hits fill three page buttons at two goods per page.
        assertTrue(out, out.contains("addControls page_btn_flex [page_1, page_2, page_3]"));
        host.run("click next_page");
        assertEquals("[A4纸, 签字笔]", names().toString());
        host.run("click pre_page");
        // pre_page returns to the first page.
        assertEquals("[打印机, 笔记本电脑]", names().toString());
        host.run("click next_page", "click vector_clear");
        // Clearing the search after moving to page 2 returns to the first page's goods.
        assertEquals("[打印机, 笔记本电脑]", names().toString());
    }

    @Test
    public void facetValueFiltersAndItsChipRemovesTheFilter() {
        // Value 2 of the first bar leaves only the laptop and adds a chip with a close button.
        String out = host.run(OPEN.replace("纸", "笔"), "click 1575581956186615808_2");
        assertEquals("[笔记本电脑]", names().toString());
        assertTrue(out, out.contains("addControls selected_filter_container [1575581956186615808_selecteditemflex [1575581956186615808_selectedvaluelabel, 1575581956186615808_selectedclosebtn]]"));
        host.run("click 1575581956186615808_selectedclosebtn");
        // Closing the chip drops the filter, and the total returns to 3.
        assertEquals(3, value("total"));
    }

    @Test
    public void moreOpensTheHiddenValuesOfABarAgainAfterAFilter() {
        host.run("data search_brands.json", OPEN);
        // search_brands.json adds more values to a bar. After a value on another bar is clicked,
        // clicking "more" again must still show the hidden value 817 and swap the more and cut
        // labels.
        String out = host.run("click 1575581956186615810_morelabel", "click 1575581956186615809_301", "click 1575581956186615810_morelabel");
        assertTrue(out, out.endsWith("setVisible true 1575581956186615810_817\n"
                + "[mal_newsearch_v1] setVisible true 1575581956186615810_cutlabel,1575581956186615810_cutvector\n"
                + "[mal_newsearch_v1] setVisible false 1575581956186615810_morelabel,1575581956186615810_morevector\n"));
    }

    @Test
    public void goodsOpensDetailAndLadderPrice() {
        // The system parameter latestladderprice is saved before the search opens.
        host.run("open mal_sysparam pkId=1", "set latestladderprice true", "op save", "close", OPEN);
        String out = host.run("link search_entryentity searchgoods_name 0", "switch mal_newsearch_v1", "link search_entryentity viewladderprice 0");
        assertTrue(out, out.contains("showForm mal_newproductdetail NewWindow caption=A4纸 {productSelfId=1001, productsource=1, origin=mal_newsearch_v1}"));
        // The tiers are 25 from quantity 1 and 22 from quantity 10, and the last tier's qtyto is 0
        // here.
        assertTrue(out, out.contains("showForm pbd_ladderprice Modal {ladderPrices=[{\"price\":25,\"qtyfrom\":1,\"qtyto\":9},{\"price\":22,\"qtyfrom\":10,\"qtyto\":0}], status=1}"));
        host.run("set qty1 10 0");
        // A quantity of 10 falls in the tier that starts at 10, so the row price becomes 22.
        assertEquals("22", host.view().getModel().getValue("searchgoods_price1", 0).toString());
    }

    @Test
    public void compareCartOftenBuyFoldAndView() {
        String out = host.run(OPEN, "set cb_compare true 1", "select search_entryentity 1", "op addcart", "op add2oftenbuy",
                "op fold", "op switch_list");
        assertTrue(out, out.contains("setValue compare_num = 1"));
        assertTrue(out, out.contains("successNotification: 复印纸\t加入常买成功。"));
        assertTrue(out, out.contains("setValue isfold = true") && out.contains("setValue selectview = list"));
        // After the add, the cart records list goods 1001 and 1006.
        assertEquals("[query mal_shopcartbill] {goods=1001}\n[query mal_shopcartbill] {goods=1006}\n", host.run("query mal_shopcartbill goods"));
    }

    @Test
    public void aRefusedCompareTickDoesNotSwallowTheNext() {
        // home_offshelf.json makes the goods in row 0 refused for compare.
        String out = host.run(OPEN, "data home_offshelf.json", "set cb_compare true 0", "set cb_compare true 1");
        assertTrue(out, out.contains("选择的商品中有商品无法加入比价，请联系商家或管理员。"));
        // The refusal must not block the next tick, so row 1 still brings the count to 1.
        assertTrue(out, out.endsWith("setValue compare_num = 1\n"));
    }

    @Test
    public void addCompareRecordsTheClickedRowAndRefusesAFifth() {
        // Dropping the pageSize entry from the parameter puts at least five hits in view, so five
        // rows can be focused.
        host.run(PAGED.replace("\"pageSize\":2,", ""));
        for (int row = 0; row < 4; row++) {
            host.run("row search_entryentity " + row, "op add_compare");
        }
        // Four records are the limit, so the fifth add is refused.
        assertTrue(host.run("row search_entryentity 4", "op add_compare").contains("errorNotification: 最多只能选择4个商品进行比价。"));
        // Four records are stored, one for each of the first four rows.
        assertEquals(4, host.run("query mal_comparerecord goods").split("\n").length);
    }

    @Test
    public void soldOutJdGoodsAsksBeforeAddingToCart() {
        String out = host.run("open mal_newsearch_v1 searchText=打印", "select search_entryentity 0", "op addcart");
        assertTrue(out, out.endsWith("confirm YesNo: 该商品库存不足，确定要加入购物车吗？\n"));
    }

    @Test
    public void purchaseOrgChangeSearchesForThatOrg() {
        host.run(OPEN.replace("纸", "柜"));
        // Nothing matches 柜 under org 100, but changing the header org to 200 searches again and
        // finds one.
        assertEquals(0, value("total"));
        host.run("set header_org 200");
        assertEquals(1, value("total"));
    }

    @Test
    public void externalSearchOpensThePlatformsGoods() {
        // ec_search opens a chooser. Its return, with source 2 and the text 纸, makes
        // mal_ecsearch_v1 current, listing only that source's goods.
        host.run(OPEN, "op ec_search", "return {\"sources\":\"2\",\"searchText\":\"纸\"}");
        assertEquals("mal_ecsearch_v1", host.view().getFormId());
        assertEquals("[京东A4纸]", names().toString());
    }
}
