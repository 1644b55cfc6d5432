/*
 * Builds a tree of search filter conditions. Each node holds an optional nested path, a field, an
 * operator and values, and it links further nodes through and() and or(). Those fluent methods
 * change and return the same node, so a chain of calls builds one tree. The child-list setters
 * copy the list they are given, and toString renders the whole tree as text.
 */
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 搜索过滤条件：字段、比较符、值，可再与其他条件“且”“或”组合。
 * 是一个可序列化为 JSON 的过滤描述，由搜索服务翻译为对商品数据的查询条件。
 * <p>
 * 比较符："="（多个值时为任一相等）、"in"、"!="（多个值时为都不相等）、"not in"、"like"（值可带 %，不带时为包含）、
 * "not like"、"&gt;"、"&gt;="、"&lt;"、"&lt;="、"is null"、"is not null"。
 * 组合：本条件且所有 {@link #getAndFilters()}，其结果再或任一 {@link #getOrFilters()}。
 */
public class EsFilterField {

    /** 嵌套路径（分录），没有时为 null */
    private String nestedPath;
    /** 字段 */
    private String field;
    /** 比较符 */
    private String op;
    /** 值 */
    private Object[] values;
    /** 同时满足的条件 */
    private List<EsFilterField> andFilters = new ArrayList<>();
    /** 或者满足的条件 */
    private List<EsFilterField> orFilters = new ArrayList<>();

    /**
     * Leaves field, op and values null, as needed before deserialization fills them; both child
     * lists still start empty.
     */
    public EsFilterField() {
    }

    public EsFilterField(String field, String op, Object[] values) {
        // Delegates with a null nested path, which marks a field outside any entry.
        this(null, field, op, values);
    }

    public EsFilterField(String nestedPath, String field, String op, Object[] values) {
        this.nestedPath = nestedPath;
        this.field = field;
        this.op = op;
        this.values = values;
    }

    /**
     * 且：本条件同时须满足另一条件
     */
    public EsFilterField and(EsFilterField filter) {
        // Null is ignored, so an optional condition can be passed straight in. This node itself is
        // changed and returned, so a.and(b).or(c) reads as (a and b) or c.
        if (filter != null) {
            andFilters.add(filter);
        }
        return this;
    }

    /**
     * 或：满足本条件或另一条件
     */
    public EsFilterField or(EsFilterField filter) {
        // Null is likewise skipped, and this node, not a copy, gains the alternative.
        if (filter != null) {
            orFilters.add(filter);
        }
        return this;
    }

    public String getNestedPath() {
        return nestedPath;
    }

    public void setNestedPath(String nestedPath) {
        this.nestedPath = nestedPath;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    /**
     * Returns the array itself, so changing its elements changes this filter.
     */
    public Object[] getValues() {
        return values;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    public List<EsFilterField> getAndFilters() {
        return andFilters;
    }

    public void setAndFilters(List<EsFilterField> andFilters) {
        // Copies the list so that later edits to the caller's list do not reach this filter. Null
        // becomes an empty list, so toString and the getters never meet a null list.
        this.andFilters = andFilters == null ? new ArrayList<>() : new ArrayList<>(andFilters);
    }

    public List<EsFilterField> getOrFilters() {
        return orFilters;
    }

    public void setOrFilters(List<EsFilterField> orFilters) {
        // Same copy-and-null rule as setAndFilters.
        this.orFilters = orFilters == null ? new ArrayList<>() : new ArrayList<>(orFilters);
    }

    @Override
    public String toString() {
        // Recurses through each child's toString; the nested path is not printed. For example
        // price > [10] with an and child brand = [a] renders "price > [10] and (brand = [a])".
        StringBuilder sb = new StringBuilder(field + " " + op + " " + Arrays.toString(values));
        andFilters.forEach(f -> sb.append(" and (").append(f).append(')'));
        orFilters.forEach(f -> sb.append(" or (").append(f).append(')'));
        return sb.toString();
    }
}
