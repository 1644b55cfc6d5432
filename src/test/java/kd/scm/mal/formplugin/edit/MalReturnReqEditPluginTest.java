/*
 * Opens after-sale requests 1201 (JD exchange) and 1202 (own mall) from returnreq.json. It checks
 * refreshing progress and tracks from JD, tracking up to the mall order, return actions, and that
 * progress updates are refused for the own-mall request.
 */
package kd.scm.mal.formplugin.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 售后申请单：电商进度刷新与跟踪、上查、退补与退货、进度更新的限制
 * （RR-1 京东换货，RR-2 自营）
 */
public class MalReturnReqEditPluginTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data orders.json", "data returnreq.json", "login 2 100");
    }

    @Test
    public void refreshTakesTheJdProgressAndItsTrack() {
        // The refresh sets the confirmation status to B.
        host.run("open mal_returnreq pkId=1201", "op refresh");
        assertEquals("B", host.view().getModel().getValue("cfmstatus"));
        // Focusing after-sale row 0 shows its track rows, each with date, content and operator.
        String out = host.run("row aftersaleentry 0", "show");
        assertTrue(out, out.contains("trackentryentity[0] {id=0, seq=1, trackdate=2026-12-01 10:00:00, trackcontent=服务单已审核, trackoperator=京东客服}"));
    }

    @Test
    public void trackUpOpensTheMallOrder() {
        host.run("open mal_returnreq pkId=1201");
        // Tracking up passes the source mall order 802 to sou_lookuptracker.
        assertTrue(host.run("item tbmain bar_trackup").endsWith("showForm sou_lookuptracker MainNewTabPage {param={mal_order=[802]}}\n"));
    }

    @Test
    public void returnWithReceiptOpensTheMatchAndReturnHidesWithoutErp() {
        host.run("open mal_returnreq pkId=1201");
        // Return with receipt opens the match form for bill 1201 with returnType 2.
        assertTrue(host.run("op receivereturn").endsWith("showForm pur_return_match Modal {billid=[1201], returnType=2, businesstype=null}\n"));
        // The return operation ends by hiding the bar_return item.
        assertTrue(host.run("switch mal_returnreq", "op return").endsWith("setVisible false bar_return\n"));
    }

    @Test
    public void ownRequestHasNoProgressUpdate() {
        host.run("open mal_returnreq pkId=1202");
        // The tip comes first, and then the operation is cancelled.
        assertTrue(host.run("op updatesrvschedule").endsWith("tipNotification: 仅对电商支持进度更新。\n[mal_returnreq] operation updatesrvschedule cancelled\n"));
    }
}
