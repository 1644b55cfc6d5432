/*
 * Immutable holder of the goods ID a user added to comparison.
 */
package kd.scm.mal.domain.model.compare;

/**
 * 比价记录：用户加入比价的商品
 */
public class MalCompareRecord {

    private final Long goodsId;

    public MalCompareRecord(Long goodsId) {
        this.goodsId = goodsId;
    }

    public Long getGoodsId() {
        return goodsId;
    }
}
