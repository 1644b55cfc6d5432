/*
 * One selected filter: which aggregation it belongs to and which value was picked in it; both are
 * plain fields with no checks.
 */
package kd.scm.mal.domain.model.search;

/**
 * 已选的筛选项：哪个筛选（聚合）的哪个值
 */
public class MalFilterItem {

    /** 筛选值 ID（如来源编码、分类 ID、品牌 ID） */
    private String filterItemValueId;
    /** 筛选（聚合）ID，见 {@link MalFilterBar#getAggId()} */
    private Long aggId;

    public String getFilterItemValueId() {
        return filterItemValueId;
    }

    public void setFilterItemValueId(String filterItemValueId) {
        this.filterItemValueId = filterItemValueId;
    }

    /**
     * Matches MalFilterBar.getAggId, which tells which bar the value was picked from.
     */
    public Long getAggId() {
        return aggId;
    }

    public void setAggId(Long aggId) {
        this.aggId = aggId;
    }
}
