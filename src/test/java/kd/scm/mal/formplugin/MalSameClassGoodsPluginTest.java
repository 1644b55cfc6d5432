/*
 * Tests the same-class tab of the goods detail page. setUp opens the detail for own goods 1001,
 * selects the tab and makes mal_sameclassgoods current, so every test starts on that child form.
 * goods() reads the searchgoods_pk of each row, which shows how the attribute checkboxes narrow
 * the list. Picking and comparing are then checked through what the child form returns to the
 * detail page above it.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 同类商品（商品详情的同类页签）：按规格属性筛选、选用、比价
 */
public class MalSameClassGoodsPluginTest {

    /**
     * A new Host for each test, built in setUp.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        // The order matters: the data and the login come first, then the detail is opened and made
        // current, its tab is selected, and only then can the child form that the tab loaded be
        // switched to.
        host.run("data home.json", "data search.json", "data search_v1.json", "data detail.json", "login 2 100",
                "open mal_newproductdetail productSelfId=1001 productsource=1", "switch mal_newproductdetail", "tab tabap tabsameclassgoods",
                "switch mal_sameclassgoods");
    }

    private List<Object> goods() {
        List<Object> goods = new ArrayList<>();
        // Goods are kept in row order, so the assertions also check the order, not only which
        // goods are listed.
        for (int i = 0; i < host.view().getModel().getEntryRowCount("search_entryentity"); i++) {
            goods.add(host.view().getModel().getValue("searchgoods_pk", i));
        }
        return goods;
    }

    @Test
    public void attributeCheckboxesFilterTheGoods() {
        assertEquals(Arrays.asList("1001", "1009"), goods());
        // Ticking the attr_2 value of the first attribute keeps only 1009, and unticking it brings
        // back both goods.
        host.run("set attrvalue-1-attr_2 true");
        assertEquals(Arrays.asList("1009"), goods());
        host.run("set attrvalue-1-attr_2 false");
        assertEquals(Arrays.asList("1001", "1009"), goods());
    }

    @Test
    public void eachAttributeValueGetsItsOwnPanel() {
        // Selecting the tab again rebuilds the panels, with one flex for each attribute value
        // under the attribute's container.
        String out = host.run("switch mal_newproductdetail", "tab tabap tabsameclassgoods");
        assertTrue(out, out.contains("allattrvalue_flex-1 [attrvalue_flex-1-attr_1 [attrvalue-1-attr_1, attrvalname_label-1attr_1], attrvalue_flex-1-attr_2 ["));
        assertTrue(out, out.contains("{id=attrvalue_flex-1-attr_2, "));
    }

    @Test
    public void pickReturnsTheGoodsThroughTheDetailPage() {
        // Running add_purchase with no row focused must produce no error text.
        assertTrue(!host.run("op add_purchase").contains("error"));
        String out = host.run("row search_entryentity 1", "op add_purchase");
        // The pick goes up two levels: the same-class form returns 1009 and closes, and then the
        // detail page returns the same id to its own parent.
        assertTrue(out, out.contains("[mal_sameclassgoods] returnDataToParent 1009\n[mal_sameclassgoods] close\n[mal_newproductdetail] returnDataToParent 1009"));
    }

    @Test
    public void pickModeDetailPicksFromTheSameClassForThePickList() {
        // Starting from the pick-goods list for material 1002, the detail opens for row 0 and its
        // same-class tab loads the pick variant, mal_sameclasspickgoods.
        String out = host.run("open mal_pickgoods material:long=1002 searchText=纸 searchFields=[\"name\"]", "link search_entryentity searchgoods_name 0",
                "switch mal_newproductdetail", "tab tabap tabsameclassgoods", "switch mal_sameclasspickgoods", "row search_entryentity 1", "op add_purchase");
        assertTrue(out, out.contains("[mal_sameclasspickgoods] returnDataToParent 1009\n[mal_sameclasspickgoods] close\n[mal_newproductdetail] returnDataToParent 1009"));
        // At the top of the chain, the pick list returns a goods mapping to its parent.
        assertTrue(out, out.contains("[mal_pickgoods] returnDataToParent {goodsmapping="));
    }

    @Test
    public void firstCompareClearsOldRecordsAndAgainIsRefused() {
        // A compare tick in the search form leaves an earlier compare record before the same-class
        // form is used.
        host.run("open mal_newsearch_v1 searchText=纸", "row search_entryentity 2", "set cb_compare true 2", "switch mal_sameclassgoods");
        String out = host.run("row search_entryentity 0", "op add_compare", "op add_compare");
        // The first add_compare clears the earlier record, so the count becomes 1 and the compare
        // panel is hidden.
        assertTrue(out, out.contains("setValue compare_num = 1") && out.contains("setVisible false compare_flex"));
        // The second add_compare on the same goods is refused.
        assertTrue(out, out.endsWith("tipNotification: 该商品已在对比记录中。\n"));
        // Only goods 1001 remains recorded, so the tick made in the search form is gone.
        assertEquals("[query mal_comparerecord] {goods=1001}\n", host.run("query mal_comparerecord goods"));
    }
}
