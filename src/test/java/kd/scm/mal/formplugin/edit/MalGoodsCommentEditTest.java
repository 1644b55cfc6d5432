/*
 * Opens the goods comment form from the personal centre for order 801 and goods 1001, fills the
 * embedded pbd_prodcomment panel, and submits. A missing mandatory item is refused. A full submit
 * stores one audited comment with one entry per answered item and opens the comment view on the
 * parent. A second comment on the same order and goods is refused.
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
 * 商品评价：打开评价表单（订单商品信息与评价面板），必填检查后生成并审核商品评价
 */
public class MalGoodsCommentEditTest {

    /**
     * Four comment modules, three of them mandatory. The list is passed as the commentDetails
     * parameter.
     */
    private static final String DETAILS = "[{\"moduleType\":\"1\",\"commentTitle\":\"商品评分\",\"mustInput\":true},"
            + "{\"moduleType\":\"3\",\"commentTitle\":\"评价内容\",\"mustInput\":true},"
            + "{\"moduleType\":\"6\",\"commentTitle\":\"评价等级\",\"mustInput\":true},"
            + "{\"moduleType\":\"4\",\"commentTitle\":\"特色标签\",\"mustInput\":false}]";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        // The shop centre is opened and made current, so it becomes the parent form that later
        // receives the view-comment form.
        host.run("data home.json", "data orders.json", "data detail.json", "data comments.json", "data shopcenter.json",
                "login 2 100", "open mal_newshopcenter showFormId=mal_order", "switch mal_newshopcenter");
    }

    /** 个人中心的待评价列表为订单商品打开评价表单 */
    private String openComment(boolean needAudit) {
        // The :long and :bool suffixes give the parameter types. Only needaudit differs between
        // calls.
        return host.run("open mal_goodscomment parentFormId=mal_newshopcenter goodsId:long=1001 orderId:long=801 supplier:long=701"
                + " billno=MO-801 goodsname=A4纸 taxprice=25 commenttype=0 privacyprotect=true allowabandon:bool=false"
                + " needaudit:bool=" + needAudit + " commentDetails=" + DETAILS);
    }

    @Test
    public void opensWithTheOrderedGoodsAndTheCommentPanel() {
        String out = openComment(false);
        // The goods' sale attributes are joined with "；".
        assertTrue(out, out.contains("[mal_goodscomment] setValue saleattr = 白；黄"));
        assertTrue(out, out.contains("showForm pbd_prodcomment InContainer target=commentinfocontainer {openStyle=new, commentDetails="));
    }

    @Test
    public void submitAsksForMandatoryItemsThenSavesTheAuditedCommentOnce() {
        openComment(false);
        // Everything except the comment text is filled in. The test switches back because submit
        // is an operation of mal_goodscomment.
        host.run("switch pbd_prodcomment", "set stars1value 5", "set level A", "set labelbasedata 81,82", "switch mal_goodscomment");
        // The tip names the first mandatory item left empty, 评价内容.
        assertTrue(host.run("op submit").contains("tipNotification: 请先维护\"评价内容\"。"));
        host.run("switch pbd_prodcomment", "set textinput1 纸张很好", "switch mal_goodscomment");
        String out = host.run("op submit");
        // (?s) lets .* cross lines. The view form must open on the shop centre, with this order
        // and goods.
        assertTrue(out, out.matches("(?s).*\\[mal_newshopcenter\\] showForm mal_viewcomment Modal \\{[^\n]*orderId=801, goodsId=1001.*"));
        assertTrue(out, out.contains("successNotification: 评价成功。"));
        // Five entries in module order: score 5, the text, level A, and one entry for each label,
        // 81 and 82.
        assertEquals("[query pmm_commentmanage] {billstatus=C, privacyprotectway=B, entryentity.content=5}\n"
                + "[query pmm_commentmanage] {billstatus=C, privacyprotectway=B, entryentity.content=纸张很好}\n"
                + "[query pmm_commentmanage] {billstatus=C, privacyprotectway=B, entryentity.content=A}\n"
                + "[query pmm_commentmanage] {billstatus=C, privacyprotectway=B, entryentity.content=81}\n"
                + "[query pmm_commentmanage] {billstatus=C, privacyprotectway=B, entryentity.content=82}\n",
                host.run("query pmm_commentmanage billstatus,privacyprotectway,entryentity.content order = 801"));
        // The same order and goods with needAudit true is refused as already commented.
        openComment(true);
        host.run("switch pbd_prodcomment", "set stars1value 4", "set textinput1 再评", "set level B", "switch mal_goodscomment");
        assertTrue(host.run("op submit").contains("tipNotification: 该商品订单已进行过评价，请返回列表查看。"));
    }
}
