/*
 * Tests the price monitor opened from the new product detail page. The page covers the compare
 * summary, the same-goods tab and picking, and quote and order price trends with their deviation
 * rates. It also covers time filters and the empty panel. Price history and an audited order are
 * loaded with dates relative to today, so the time filters give the same result on any run. setUp
 * leaves the monitor as the current form, and MONITOR switches back to it after child forms have
 * redrawn.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.scm.common.util.DateUtil;

/**
 * 价格监控（含价格走势页）：打开的比价摘要、同款页签与选用、历史报价与本组织成交价的走势和偏离、时间筛选、没有数据的页签
 */
public class MalPriceMonitorDetailPluginTest {

    /**
     * Switches the host back to the monitor form so its model values can be read after a tab or
     * child form has run.
     */
    private static final String MONITOR = "switch mal_pricemonitordetail";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "data search_v1.json", "data detail.json", "data monitor.json", "login 2 100");
        // Quotes 70, 40 and 9 days old at 28, 22 and 25, plus one audited order of org 100 from 20
        // days ago with goods 1001 at 24.
        Store.loadJson("{\"pmm_goodspricehistory\": [{\"id\": 61, \"goods\": 1001, \"taxprice\": 28, \"createtime\": \"" + daysAgo(70) + "\"},"
                + "{\"id\": 62, \"goods\": 1001, \"taxprice\": 22, \"createtime\": \"" + daysAgo(40) + "\"},"
                + "{\"id\": 63, \"goods\": 1001, \"taxprice\": 25, \"createtime\": \"" + daysAgo(9) + "\"}],"
                + "\"mal_order\": [{\"id\": 5003, \"billstatus\": \"C\", \"billdate\": \"" + daysAgo(20) + "\", \"deporg\": 100,"
                + "\"entryentity\": [{\"goods\": 1001, \"taxprice\": 24}, {\"goods\": 1002, \"taxprice\": 3}]}]}");
        // Opening the detail page and querying history price opens the monitor on its compare tab.
        host.run("open mal_newproductdetail productSelfId=1001 productsource=1", "switch mal_newproductdetail", "op queryhistoryprice");
    }

    /**
     * Formats a date as yyyy-MM-dd; the tests use substring(5) to get the MM-dd chart labels.
     */
    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.addDays(new Date(), -days));
    }

    private Object value(String field) {
        return host.view().getModel().getValue(field);
    }

    @Test
    public void opensOnTheCompareTabWithTheLowerComparedPrice() {
        assertEquals("mal_pricemonitordetail", host.view().getFormId());
        // 24 is the lower compared price, and reduceprice is the 1 that the price is above it.
        assertEquals("24", value("lowprice").toString());
        assertEquals("1", value("reduceprice").toString());
    }

    @Test
    public void quoteHistoryTabShowsTrendAndDeviationAndTimeFilterRedraws() {
        String out = host.run("tab tabap historyprice", MONITOR);
        assertEquals("28", value("firstprice").toString());
        // Deviation is (current − base) / base: (25 − 28) / 28 = −10.71% against the first quote,
        // and (25 − 22) / 22 = 13.64% against the lowest quote of 22.
        assertEquals("-10.71%", value("firstrate"));
        assertEquals("13.64%", value("quorate"));
        assertTrue(out, out.contains("chart quotepointlinechartap x=[" + daysAgo(70).substring(5) + ", " + daysAgo(40).substring(5) + ", "
                + daysAgo(9).substring(5) + "] 报价=[28, 22, 25]"));
        assertTrue(out, out.contains("chart dealpointlinechartap x=[" + daysAgo(20).substring(5) + "] 成交价=[24]"));
        // The 30-day filter keeps only the quote from 9 days ago. The lowest quote then equals the
        // current 25, and the rate shows "-".
        out = host.run("switch mal_price_trend", "click quotetimefiltercontainer_30");
        assertTrue(out, out.contains("chart quotepointlinechartap x=[" + daysAgo(9).substring(5) + "] 报价=[25]"));
        host.run(MONITOR);
        assertEquals("25", value("lowquoprice").toString());
        assertEquals("-", value("quorate"));
    }

    @Test
    public void dealPriceTabUsesTheOrgsAuditedOrders() {
        host.run("tab tabap orgprice", MONITOR);
        assertEquals("历史最低成交价", value("lowquopricedesc"));
        assertEquals("24", value("lowquoprice").toString());
        // Against the org's lowest deal price: (25 − 24) / 24 = 4.17%.
        assertEquals("4.17%", value("quorate"));
    }

    @Test
    public void sameGoodsTabOpensTheSameGoodsAndPassesThePickUp() {
        String out = host.run("tab tabap samegoods");
        // The same-goods form receives the price range, and a value returned from it is passed up
        // to the parent before the monitor closes.
        assertTrue(out, out.contains("showForm mal_samegoods InContainer target=content {maxprice=120, minprice=25,"));
        out = host.run("return 1009");
        assertTrue(out, out.contains("[mal_pricemonitordetail] returnDataToParent 1009\n[mal_pricemonitordetail] close"));
    }

    @Test
    public void sameGoodsTabInPickModeHandsThePickedGoodsBack() {
        // Opening the monitor directly with goodsId puts same goods in pick mode, so picking row 1
        // (1010) returns it through both forms.
        String out = host.run("close", "switch mal_newproductdetail", "close", "open mal_pricemonitordetail goodsId=1001 source=1 org=100 purchase_org=100",
                "tab tabap samegoods", "switch mal_samepickgoods", "row search_entryentity 1", "op add_purchase");
        assertTrue(out, out.contains("[mal_samepickgoods] returnDataToParent 1010\n[mal_samepickgoods] close\n[mal_pricemonitordetail] returnDataToParent 1010"));
    }

    @Test
    public void goodsWithoutHistoryShowsTheEmptyPanel() {
        host.run("close", "switch mal_newproductdetail", "close");
        // Goods 1009 has no quotes, so the history tab hides the content and shows the empty
        // panel.
        String out = host.run("open mal_pricemonitordetail goodsId=1009 source=1 org=0", "tab tabap historyprice");
        assertTrue(out, out.endsWith("[mal_pricemonitordetail] setVisible false content\n[mal_pricemonitordetail] setVisible true empathflex\n"
                + "[mal_pricemonitordetail] setVisible false descflex,alldescflex\n"));
    }
}
