/*
 * Pairs a field name with a sort direction; a new instance sorts ascending until told otherwise.
 */
package kd.scm.common.es.storage;

/**
 * 搜索排序字段：字段及是否升序
 */
public class EsSortField {

    private String field;
    /**
     * Defaults to true, so the no-argument constructor gives an ascending sort.
     */
    private boolean asc = true;

    public EsSortField() {
    }

    public EsSortField(String field, boolean asc) {
        this.field = field;
        this.asc = asc;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    /** 是否升序 */
    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }

    @Override
    public String toString() {
        // Field price with asc false renders as "price desc"; a null field prints as "null asc".
        return field + (asc ? " asc" : " desc");
    }
}
