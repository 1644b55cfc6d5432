/*
 * Drives the goods-selection form and the version-one picking form through a scripted Host, and
 * checks the text each run returns. The selection test works on search results for 纸 and uses
 * three ways of returning goods. The picking tests open the form with a material and a purchase
 * org. A pick that succeeds must return a goods mapping and store it in pmm_prodmatmapping.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;

/**
 * 选商品与选用商品：全选、取消全选、返回勾选或当前的商品；为物料选用商品并建立对应关系，从详情页选用
 */
public class MalSelectGoodsPluginTest {

    private Host host;

    @Before
    public void setUp() {
        // Host prints into an in-memory stream that is never read, so the tests check only the
        // string that run returns.
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        // The data files are loaded before the login, so every test starts from the same goods and
        // search data.
        host.run("data home.json", "data search.json", "data search_v1.json", "data detail.json", "login 2 100");
    }

    @Test
    public void selectAllUnselectAndReturnTheTickedOrFocusedGoods() {
        // After bt_unselect, returning the selected goods yields all three search hits, each with
        // quantity 1. Pressing bt_selected next leaves nothing to return.
        String out = host.run("open mal_selectgoods searchText=纸", "click bt_unselect", "click bt_return_selected");
        assertTrue(out, out.contains("returnDataToParent [{goodsId=1001, qty=1}, {goodsId=1006, qty=1}, {goodsId=1009, qty=1}]"));
        out = host.run("open mal_selectgoods searchText=纸", "click bt_unselect", "click bt_selected", "click bt_return_selected");
        assertTrue(out, out.contains("returnDataToParent []"));
        // Only the focused row is returned: row 1 is goods 1006, the second of the three hits
        // listed above.
        out = host.run("open mal_selectgoods searchText=纸", "row search_entryentity 1", "click bt_return_focus");
        assertTrue(out, out.contains("returnDataToParent [{goodsId=1006, qty=1}]"));
    }

    /**
     * Opens the picking form with the search text, material 61 and purchase org "100" as custom
     * parameters, and passes null for the other two arguments of open.
     */
    private void openPick(String searchText) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mal_pickgoods_v1");
        parameter.setCustomParam("searchText", searchText);
        parameter.setCustomParam("material", 61L);
        parameter.setCustomParam("purchase_org", "100");
        host.open(parameter, null, null);
    }

    @Test
    public void pickMapsTheGoodsToTheMaterialUnlessOwnGoodsAreOutOfStock() {
        openPick("签字笔");
        String out = host.run("row search_entryentity 0", "op add_purchase");
        // endsWith proves that the stock tip is the last output, so no data was returned after it.
        assertTrue(out, out.endsWith("tipNotification: 商品库存不足，无法加入选购。\n"));
        openPick("复印纸");
        out = host.run("row search_entryentity 0", "op add_purchase");
        assertTrue(out, out.contains("returnDataToParent {goodsmapping="));
        // The mapping is stored, linking the picked goods 1006 to the material 61 that openPick
        // passes.
        assertTrue(host.run("query pmm_prodmatmapping goods,material").contains("{goods=1006, material=61}"));
    }

    @Test
    public void pickFromTheDetailPage() {
        // Saving malversion true in sysparam record 1 first makes the name link open
        // mal_newproductdetail. The bracketed prefix shows that the pick form still sends the
        // return.
        host.run("open mal_sysparam pkId=1", "set malversion true", "op save", "close");
        openPick("复印纸");
        String out = host.run("link search_entryentity searchgoods_name 0", "switch mal_newproductdetail", "op add_purchase");
        assertTrue(out, out.contains("[mal_pickgoods_v1] returnDataToParent {goodsmapping="));
    }
}
