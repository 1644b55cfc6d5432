/*
 * Mutable bean for one filter bar: its id, name, aggregation id, attribute-filter flag and values.
 * The value list is never null.
 */
package kd.scm.mal.domain.model.search;

import java.util.ArrayList;
import java.util.List;

/**
 * 筛选栏：一个聚合（如商品来源、商品分类、品牌）在搜索命中商品上的取值，按命中数从多到少。
 * 普通筛选栏显示在筛选区，属性筛选栏（{@link #isOrthers()}）以下拉的方式显示。
 */
public class MalFilterBar {

    /** 筛选项 ID（即聚合 ID 的文本），"0" 表示不显示 */
    private String filterItemId;
    /** 筛选项名称 */
    private String filterItemName;
    /** 聚合 ID */
    private Long aggId;
    /** 是否属性筛选 */
    private boolean orthers;
    /** 取值 */
    private List<MalFilterItemValue> malFilterItemValues = new ArrayList<>();

    public String getFilterItemId() {
        return filterItemId;
    }

    public void setFilterItemId(String filterItemId) {
        this.filterItemId = filterItemId;
    }

    public String getFilterItemName() {
        return filterItemName;
    }

    public void setFilterItemName(String filterItemName) {
        this.filterItemName = filterItemName;
    }

    public Long getAggId() {
        return aggId;
    }

    public void setAggId(Long aggId) {
        this.aggId = aggId;
    }

    /**
     * Getter and setter for the attribute-filter flag, which decides whether the bar shows in the
     * filter area or as a drop-down.
     */
    public boolean isOrthers() {
        return orthers;
    }

    public void setOrthers(boolean orthers) {
        this.orthers = orthers;
    }

    /**
     * Returns the live list, and nothing here sorts it; the most-hits-first order holds only if
     * the caller supplies the values already sorted.
     */
    public List<MalFilterItemValue> getMalFilterItemValues() {
        return malFilterItemValues;
    }

    /**
     * Copies the argument, so the caller's later changes do not show here; null becomes an empty
     * list.
     */
    public void setMalFilterItemValues(List<MalFilterItemValue> malFilterItemValues) {
        this.malFilterItemValues = malFilterItemValues == null ? new ArrayList<>() : new ArrayList<>(malFilterItemValues);
    }
}
