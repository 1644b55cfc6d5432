/*
 * Mutable bean for one value in a filter bar: its id, its display name and how many goods it hits.
 */
package kd.scm.mal.domain.model.search;

/**
 * 筛选栏中的一个值：ID、名称、命中的商品数
 */
public class MalFilterItemValue {

    private String filterItemValueId;
    private String filterItemValueName;
    /**
     * Primitive long, so an unset count reads as 0, never null.
     */
    private long count;

    /**
     * Leaves id and name null and count 0, for callers that fill the fields through setters.
     */
    public MalFilterItemValue() {
    }

    public MalFilterItemValue(String filterItemValueId, String filterItemValueName, long count) {
        this.filterItemValueId = filterItemValueId;
        this.filterItemValueName = filterItemValueName;
        this.count = count;
    }

    public String getFilterItemValueId() {
        return filterItemValueId;
    }

    public void setFilterItemValueId(String filterItemValueId) {
        this.filterItemValueId = filterItemValueId;
    }

    public String getFilterItemValueName() {
        return filterItemValueName;
    }

    public void setFilterItemValueName(String filterItemValueName) {
        this.filterItemValueName = filterItemValueName;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
