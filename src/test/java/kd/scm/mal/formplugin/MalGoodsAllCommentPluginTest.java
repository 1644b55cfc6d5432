/*
 * Tests the comments page opened in the comment tab of the new goods detail for goods 1001. setUp
 * loads goods and comment data, logs in, opens the detail and switches to it. Each test clicks the
 * tab and then switches to mal_goodsallcomment with COMMENTS before acting on it, because actions
 * can move focus to the detail form. Assertions read the counts in button captions and, through
 * shown, the ids of the comments rendered on the current page.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 商品评价页：按类型与标签统计、筛选，分页与每页条数（在商品详情的评价页签中打开）
 */
public class MalGoodsAllCommentPluginTest {

    /**
     * Command that brings the comments form back into focus before the next click on it.
     */
    private static final String COMMENTS = "switch mal_goodsallcomment";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "data search_v1.json", "data detail.json", "data comments.json", "login 2 100",
                "open mal_newproductdetail productSelfId=1001 productsource=1", "switch mal_newproductdetail");
    }

    private Object value(String field) {
        return host.view().getModel().getValue(field);
    }

    /** 本页评价（评价 ID） */
    private String shown(String out) {
        // Cuts the log at the last commentcontainer render and turns each "N container [...], N
        // commentContent []" group into just N. It then drops everything after the first remaining
        // ], leaving text like "commentContainerAp [5011, 5010, ...".
        return out.substring(out.lastIndexOf("addControls commentcontainer")).replaceAll("(\\d+)container \\[[^]]*], \\d+commentContent \\[]]", "$1")
                .replaceAll("(?s)].*", "]");
    }

    @Test
    public void opensWithCountsLabelsAndTheNewestAuditedComments() {
        String out = host.run("tab tabap tabcomment");
        // 11 comments in all: 1 follow-up, 2 with pictures and 1 negative. Labels 81 to 83 are
        // rendered as clickable containers.
        assertTrue(out, out.contains("[mal_newproductdetail] updateControlMetadata tabcomment {text={zh_CN=商品评价（11）}}"));
        assertTrue(out, out.contains("updateControlMetadata btn_all {text={zh_CN=全部评价 (11) }}"));
        assertTrue(out, out.contains("updateControlMetadata btn_follow {text={zh_CN=追评 (1) }}"));
        assertTrue(out, out.contains("updateControlMetadata btn_picture {text={zh_CN=晒图 (2) }}"));
        assertTrue(out, out.contains("updateControlMetadata btn_negative {text={zh_CN=差评 (1) }}"));
        assertTrue(out, out.contains("addControls labelcontainer [labelContainerAp [81container [81], 82container [82], 83container [83]]]"));
        // The first page holds 10 comments, newest id first, so 5001 falls to page 2.
        assertEquals("addControls commentcontainer [commentContainerAp [5011, 5010, 5009, 5008, 5007, 5006, 5005, 5004, 5003, 5002]", shown(out));
        host.run(COMMENTS);
        // 11 comments at 10 per page give 2 pages.
        assertEquals(73, value("positive_rate"));
        assertEquals(2, value("comment_total_page"));
    }

    @Test
    public void typeButtonsFilterAndDropTheChosenLabel() {
        // Label 81 is chosen first. A type button then greys that label (#666666) and filters by
        // type alone, which leaves negative comment 5008.
        host.run("tab tabap tabcomment", COMMENTS, "click 81", COMMENTS);
        String out = host.run("click btn_negative");
        assertTrue(out, out.contains("clientAction updateControlMetadata [81, {fc=#666666}]"));
        assertEquals("addControls commentcontainer [commentContainerAp [5008]", shown(out));
        assertEquals("addControls commentcontainer [commentContainerAp [5007, 5002]", shown(host.run(COMMENTS, "click btn_picture")));
        assertEquals("addControls commentcontainer [commentContainerAp [5005]", shown(host.run(COMMENTS, "click btn_follow")));
    }

    @Test
    public void labelFiltersUntilClickedAgain() {
        host.run("tab tabap tabcomment", COMMENTS, "click btn_moderate", COMMENTS);
        String out = host.run("click 82");
        // Clicking label 82 after the moderate button turns btn_all to the theme colour and lists
        // the three comments that carry that label. A second click clears the filter and shows the
        // first full page.
        assertTrue(out, out.contains("clientAction updateControlMetadata [btn_all, {fc=themeColor}]"));
        assertEquals("addControls commentcontainer [commentContainerAp [5009, 5006, 5002]", shown(out));
        assertEquals("addControls commentcontainer [commentContainerAp [5011, 5010, 5009, 5008, 5007, 5006, 5005, 5004, 5003, 5002]",
                shown(host.run(COMMENTS, "click 82")));
    }

    @Test
    public void pagesStayWithinTheTotalAndPageSizeRestartsAtOne() {
        host.run("tab tabap tabcomment", COMMENTS);
        // Page 2 holds only 5001, so the next and last buttons are disabled.
        String out = host.run("click comment_next_page");
        assertEquals("addControls commentcontainer [commentContainerAp [5001]", shown(out));
        assertTrue(out, out.contains("setEnable false comment_next_page,comment_end_page"));
        // Changing the page size to 5 restarts at page 1.
        assertEquals("addControls commentcontainer [commentContainerAp [5011, 5010, 5009, 5008, 5007]",
                shown(host.run(COMMENTS, "set comment_page_size 5")));
        // Page 9 is beyond the 3 pages that 11 comments make at 5 per page, so it is set back to
        // 3. Going back from there shows page 2, comments 5006 to 5002.
        host.run(COMMENTS, "set comment_current_page 9");
        host.run(COMMENTS);
        assertEquals(3, value("comment_current_page"));
        assertEquals("addControls commentcontainer [commentContainerAp [5006, 5005, 5004, 5003, 5002]",
                shown(host.run("click comment_pre_page")));
    }
}
