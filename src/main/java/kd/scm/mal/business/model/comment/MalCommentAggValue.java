/*
 * Holds one bucket of a comment aggregation: a value and how many comments carry it, filled by the
 * two-argument constructor or by setters.
 */
package kd.scm.mal.business.model.comment;

/**
 * 评价聚合的一个取值及有该值的评价数
 */
public class MalCommentAggValue {

    private String key;
    private int qty;

    /**
     * Leaves key null and qty 0 until the setters run.
     */
    public MalCommentAggValue() {
    }

    public MalCommentAggValue(String key, int qty) {
        this.key = key;
        this.qty = qty;
    }

    /** 取值：评价等级 A/B/C、评价标签 ID、评价类型（1 追评）等 */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** 评价数 */
    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }
}
