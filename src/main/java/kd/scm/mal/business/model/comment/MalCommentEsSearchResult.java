/*
 * Carries one comment search's outcome: the hit total, the current page of comment maps and the
 * aggregations over every hit. Both lists start empty, and their setters copy the argument into a
 * new ArrayList and turn null into an empty list, so later changes to the caller's list do not
 * reach this object. The getters return the internal lists, so changes made through them do.
 */
package kd.scm.mal.business.model.comment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 商品评价搜索结果：命中的评价总数、本页评价、在全部命中评价上的聚合。
 * <p>
 * 每条评价是一个 Map：id（Long）、goodsid、supplierid、orderid、creatorid（Long）、billstatus、commenttype（0 首评、1 追评）、
 * privacyprotectway（A 公开、B 部分隐藏、C 匿名）、pictureurl、createtime（文本 yyyy-MM-dd'T'HH:mm），
 * entryentity（评价内容的各行，每行 entrymoduletypenumber、entrycommenttitle、entrycontent）。
 */
public class MalCommentEsSearchResult {

    /**
     * Counts every hit, not just this page, so it can be larger than the size of
     * commentSearchResultList.
     */
    private long totals;
    private List<Map<String, Object>> commentSearchResultList = new ArrayList<>();
    private List<MalCommentAggResult> malCommentAggResultList = new ArrayList<>();

    /** 命中的评价总数 */
    public long getTotals() {
        return totals;
    }

    public void setTotals(long totals) {
        this.totals = totals;
    }

    /** 本页评价 */
    public List<Map<String, Object>> getCommentSearchResultList() {
        return commentSearchResultList;
    }

    public void setCommentSearchResultList(List<Map<String, Object>> commentSearchResultList) {
        this.commentSearchResultList = commentSearchResultList == null ? new ArrayList<>() : new ArrayList<>(commentSearchResultList);
    }

    /** 聚合 */
    public List<MalCommentAggResult> getMalCommentAggResultList() {
        return malCommentAggResultList;
    }

    public void setMalCommentAggResultList(List<MalCommentAggResult> malCommentAggResultList) {
        this.malCommentAggResultList = malCommentAggResultList == null ? new ArrayList<>() : new ArrayList<>(malCommentAggResultList);
    }
}
