/*
 * Holds the same-style rule found for one goods: the rule ID, the goods ID, the filter fields and
 * the sort. hasRule depends only on whether the filter list is empty, not on ruleId.
 */
package kd.scm.malcore.domain;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.es.storage.EsFilterField;

/**
 * 同款商品规则（采购管理的同款规则按商品取得）：找同款商品的过滤条件（同分类，及规则指定的字段与该商品相同）和排序。
 * 商品的分类没有启用的同款规则时，过滤条件为空。
 */
public class GoodsSameRule {

    /** 规则 ID，没有规则时为 0 */
    private long ruleId;
    /** 按哪个商品取的规则 */
    private Long goodsId;
    /**
     * Never null: it starts empty, and the setter turns null into an empty list.
     */
    private List<EsFilterField> esFilterFields = new ArrayList<>();
    /** 排序，如 price_true（价格升序） */
    private String sort;

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    /** 同款商品的过滤条件（都须满足），没有规则时为空 */
    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        // The setter copies the list, so later changes to the caller's list do not affect the
        // rule; the getter, however, returns the internal list itself.
        this.esFilterFields = esFilterFields == null ? new ArrayList<>() : new ArrayList<>(esFilterFields);
    }

    /** 排序 */
    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    /** 是否有同款规则 */
    public boolean hasRule() {
        return !esFilterFields.isEmpty();
    }
}
