/*
 * Opens menu group records from portal.json and checks the filter designer. Its columns come from
 * the fields of the group's entity, and a saved condition is stored in filter_tag as JSON and
 * shown again on reopening. Without a group there are no columns. For an entity that is neither a
 * bill nor basedata, the filter panel is disabled and hidden.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 菜单管理：菜单分组实体的过滤设计器，过滤条件保存到 filter_tag
 */
public class MalTabPluginTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data portal.json");
    }

    @Test
    public void filterGridOffersTheFieldsOfTheMenuEntity() {
        String out = host.run("open mal_tab pkId=21");
        // Record 21 points at mal_sysparam, whose fields are offered in this order. The panel is
        // left alone, so flexpanelap never shows up in the output.
        assertTrue(out, out.contains("[mal_tab] filtergrid columns of mal_sysparam: [id, confirmorder, isshowalways, isselfshowalways, malversion, isautoreceive, currency, defaultmal, selfinventoryunlimited, latestladderprice, enable_purscheme, delegantrelation]"));
        assertFalse(out, out.contains("flexpanelap"));
    }

    @Test
    public void savedFilterIsKeptInFilterTagAndShownAgain() {
        // The form is closed after saving, so the reopening below reads the stored value.
        host.run("open mal_tab pkId=21", "filter filtergrid confirmorder = 1", "op save", "close");
        // The query and the reopening happen in one run, so the output holds both the stored JSON
        // and the restored grid value.
        String out = host.run("query mal_tab filter_tag id = 21", "open mal_tab pkId=21");
        // The condition is stored as a filterRow list with the compare type, the field name and an
        // array of values.
        assertTrue(out, out.contains("{filter_tag={\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"confirmorder\",\"value\":[\"1\"]}]}}"));
        assertTrue(out, out.contains("[mal_tab] filtergrid value: [confirmorder = [1]]"));
    }

    @Test
    public void newTabWithoutGroupHasNoFilterColumns() {
        // A new record without pkId has no group, so no column list is printed.
        String out = host.run("open mal_tab");
        assertFalse(out, out.contains("columns"));
    }

    @Test
    public void entityThatIsNoBillNorBasedataHidesTheFilterPanel() {
        String out = host.run("open mal_tab pkId=22");
        // Record 22's entity is neither a bill nor basedata, so the panel is first disabled and
        // then hidden, in that order.
        assertTrue(out, out.contains("[mal_tab] setEnable false flexpanelap\n[mal_tab] setVisible false flexpanelap"));
    }
}
