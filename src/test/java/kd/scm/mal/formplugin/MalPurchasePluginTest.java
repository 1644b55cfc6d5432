package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 计划采购：由两张采购计划打开（已映射自营商品、未映射物料、无货商品）
 */
public class MalPurchasePluginTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data purchase.json", "login 2 100");
    }

    private Object value(String field, int row) {
        return host.view().getModel().getValue(field, row);
    }

    @Test
    public void opensThePlansAsCartRowsWithMappedGoodsAndStock() {
        host.run("open mal_purchase malPlanIds=[9001,9002]");
        assertEquals(3, host.view().getModel().getEntryRowCount("entryentity"));
        assertEquals("无货", value("noinventorytext", 0));
        assertEquals("G001", value("cart_number", 1));
        assertEquals("100", value("cart_stock_qty", 1));
        assertEquals("", value("cart_number", 2));
        assertTrue(host.run("show srcbilltype").contains("srcbilltype = 采购申请单"));
    }
}
