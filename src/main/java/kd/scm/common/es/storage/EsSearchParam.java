/*
 * Mutable holder for one search request: its filters, sort order and paging. The setters replace
 * null input with an empty list or array, so the getters never return null.
 */
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索参数：过滤条件（各条件之间为“且”）、排序字段（按次序）、分页（页码从 0 起；每页条数不大于 0 时不分页，取全部命中）
 */
public class EsSearchParam {

    private List<EsFilterField> esFilterFields = new ArrayList<>();
    private EsSortField[] esSortFields = new EsSortField[0];
    /**
     * Both paging fields default to 0, so an unset request starts at the first page and, because
     * the size is not above 0, is not paged.
     */
    private int pageNum;
    private int pageSize;

    /** 过滤条件，都须满足 */
    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        // Stores a new ArrayList built from the argument, so later changes to the caller's list do
        // not affect this object; null becomes an empty list.
        this.esFilterFields = esFilterFields == null ? new ArrayList<>() : new ArrayList<>(esFilterFields);
    }

    /** 排序字段，按次序 */
    public EsSortField[] getEsSortFields() {
        return esSortFields;
    }

    public void setEsSortFields(EsSortField[] esSortFields) {
        // The array is stored as given, without a copy; null becomes a zero-length array.
        this.esSortFields = esSortFields == null ? new EsSortField[0] : esSortFields;
    }

    /** 页码，从 0 起 */
    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /** 每页条数，不大于 0 时不分页 */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
