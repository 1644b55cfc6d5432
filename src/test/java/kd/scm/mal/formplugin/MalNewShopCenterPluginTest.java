package kd.scm.mal.formplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;

/**
 * 个人中心：有权限的菜单，菜单的页签及其业务单据，流程按钮
 */
public class MalNewShopCenterPluginTest {

    private static final String CENTRE = "switch mal_newshopcenter";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data orders.json", "data shopcenter.json", "login 2 100");
    }

    @Test
    public void opensPermittedMenusAndTheAskedTabOfMyOrders() {
        String out = host.run("open mal_newshopcenter showFormId=mal_order showTab=receivecount");
        // Each group header carries its icon and is followed only by permitted menus. The asked
        // menu 541 gets the theme colour.
        assertTrue(out, out.contains("addControls menuflex [headflex_531 [vector_531, 531], 541, 542, 544, headflex_532 [vector_532, 532], 545, 546]\n"));
        assertTrue(out, out.contains("addControls tabap [all, savesubmit, saloutcount, receivecount, finishcount, cancelcount]\n"
                + "[mal_newshopcenter] activeTab tabap receivecount\n[mal_newshopcenter] updateControlMetadata 541 {fc=themeColor}"));
        // The asked tab filters the order list to 3 rows, and the all tab shows 4.
        assertTrue(out, out.contains("showForm InContainer target=content list=mal_order filter=[] {showFormId=mal_order, status=receivecount}\n"));
        assertTrue(out, out.contains("[mal_order_list] list mal_order: 3 rows"));
        out = host.run(CENTRE, "tab tabap all");
        assertTrue(out, out.contains("[mal_order_list] list mal_order: 4 rows"));
    }

    @Test
    public void openedWithoutAFormItShowsMyOrders() {
        host.run("open mal_newshopcenter");
        assertTrue(host.run(CENTRE, "tab tabap all").contains("[mal_order_list] list mal_order: 4 rows"));
    }

    @Test
    public void linkedOrdersAloneAreListed() {
        // LINK_QUERY_PK_IDS limits the embedded order list to order 803 alone.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mal_newshopcenter");
        parameter.setCustomParam("showFormId", "mal_order");
        parameter.setCustomParam(MalNewShopCenterPlugin.LINK_QUERY_PK_IDS, Arrays.asList(803L));
        host.open(parameter, null, null);
        String out = host.run(CENTRE);
        assertTrue(out, out.contains("[mal_order_list] list mal_order: 1 rows\n[mal_order_list] row 0 {billno=MO-803"));
    }

    @Test
    public void menusOpenTheirTabsWithTheSavedFilters() {
        host.run("open mal_newshopcenter showFormId=mal_order", CENTRE);
        String out = host.run("click 542");
        // A menu opens on its first tab with that tab's saved filter. The second tab has no
        // filter.
        assertTrue(out, out.contains("addControls tabap [tabap551, tabap552]\n[mal_newshopcenter] activeTab tabap tabap551\n"));
        assertTrue(out, out.contains("showForm InContainer target=content list=pur_receipt filter=[billstatus = C]"));
        assertTrue(host.run(CENTRE, "tab tabap tabap552").contains("list=pur_receipt filter=[] {showFormId=mal_order}"));
        assertTrue(host.run(CENTRE, "click 544").contains("showForm mal_ordersummary InContainer target=content"));
        // Menu 545 lists other forms as tabs. The purchase scheme list is empty in this data.
        out = host.run(CENTRE, "click 545", CENTRE, "tab tabap mal_purscheme");
        assertTrue(out, out.contains("addControls tabap [mal_oftenbuybill, mal_purscheme, pmm_packageselection_org]"));
        assertTrue(out, out.contains("[mal_purscheme_list] list mal_purscheme: 0 rows"));
    }

    @Test
    public void processButtonsSwitchMenusUnlessNotPermitted() {
        host.run("open mal_newshopcenter showFormId=mal_order", CENTRE);
        // A process button whose menu isn't permitted shows an error and opens nothing.
        String out = host.run("op instock");
        assertTrue(out, out.contains("errorNotification: 无当前菜单权限。"));
        assertFalse(out, out.contains("showForm"));
        out = host.run("op invoice");
        // An invoice button switches to another group's menus and highlights the target menu.
        assertTrue(out, out.contains("addControls menuflex [headflex_533 [vector_533, 533], 547]\n[mal_newshopcenter] updateControlMetadata 547 {fc=themeColor}"));
        assertTrue(out, out.contains("list=pur_invoice"));
        assertTrue(host.run(CENTRE, "op take").contains("list=pur_receipt filter=[billstatus = C]"));
        assertTrue(host.run(CENTRE, "op entercart").contains("showForm mal_newshopcart NewWindow"));
    }
}
