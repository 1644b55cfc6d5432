/*
 * Carries every search setting from one page to the next as a mutable bean. The two prices and the
 * two lists are normalised in their setters, so through those setters a price is never null and a
 * list is never null. The list setters copy what they are given, while the list getters return the
 * held list itself. All other fields are stored exactly as passed, including null and non-positive
 * values, and the code that reads them applies the defaults described on each field.
 */
package kd.scm.mal.domain.model.search;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.scm.common.es.storage.EsFilterField;

/**
 * 商城搜索参数（可序列化为 JSON，在页面间传递）：来源、分页、价格区间、排序、关键字、分类、品牌、定制过滤条件、已选筛选项、选品方案
 */
public class MalSearchParam {

    /** 商品来源，多个以逗号分隔（见 EcPlatformEnum 的编码），为空时不限 */
    private String sources;
    /** 页码，从 0 起 */
    private int pageNum;
    /** 每页条数，不大于 0 时取默认条数 */
    private int pageSize;
    /** 起始价格，0 为不限 */
    private BigDecimal startPrice = BigDecimal.ZERO;
    /** 截止价格，0 为不限 */
    private BigDecimal endPrice = BigDecimal.ZERO;
    /** 排序：字段_是否升序，如 price_true 价格升序、price_false 价格降序、sales_false 销量降序；为空时综合排序 */
    private String sort;
    /** 搜索关键字 */
    private String searchText;
    /** 搜索字段：字段|比较符，多个以逗号分隔，如 suppliername|like；为空时搜商品名称、编码、规格型号 */
    private String searchField;
    /** 商品分类：编码或长编码 */
    private String categoryNumber;
    /** 一级分类编码 */
    private String categoryNumber1;
    /** 二级分类编码 */
    private String categoryNumber2;
    /** 商品分类的级次，0 为不限 */
    private int categoryLevel;
    /** 品牌编码，多个以逗号分隔 */
    private String brandNumbers;
    /** 定制的过滤条件 */
    private List<EsFilterField> customEsFilterFields = new ArrayList<>();
    /** 已选的筛选项 */
    private List<MalFilterItem> malFilterItemList = new ArrayList<>();
    /** 选品方案 ID */
    private Long productObtainId;

    public String getSources() {
        return sources;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public BigDecimal getStartPrice() {
        return startPrice;
    }

    public void setStartPrice(BigDecimal startPrice) {
        // A null price becomes zero, which the field comment treats as no limit, so
        // setStartPrice(null) followed by getStartPrice() returns 0.
        this.startPrice = startPrice == null ? BigDecimal.ZERO : startPrice;
    }

    public BigDecimal getEndPrice() {
        return endPrice;
    }

    public void setEndPrice(BigDecimal endPrice) {
        // Same null-to-zero rule as the start price.
        this.endPrice = endPrice == null ? BigDecimal.ZERO : endPrice;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchField() {
        return searchField;
    }

    public void setSearchField(String searchField) {
        this.searchField = searchField;
    }

    public String getCategoryNumber() {
        return categoryNumber;
    }

    public void setCategoryNumber(String categoryNumber) {
        this.categoryNumber = categoryNumber;
    }

    public String getCategoryNumber1() {
        return categoryNumber1;
    }

    public void setCategoryNumber1(String categoryNumber1) {
        this.categoryNumber1 = categoryNumber1;
    }

    public String getCategoryNumber2() {
        return categoryNumber2;
    }

    public void setCategoryNumber2(String categoryNumber2) {
        this.categoryNumber2 = categoryNumber2;
    }

    public int getCategoryLevel() {
        return categoryLevel;
    }

    public void setCategoryLevel(int categoryLevel) {
        this.categoryLevel = categoryLevel;
    }

    public String getBrandNumbers() {
        return brandNumbers;
    }

    public void setBrandNumbers(String brandNumbers) {
        this.brandNumbers = brandNumbers;
    }

    public List<EsFilterField> getCustomEsFilterFields() {
        // Returns the held list, so a caller that adds to it changes this parameter directly.
        return customEsFilterFields;
    }

    public void setCustomEsFilterFields(List<EsFilterField> customEsFilterFields) {
        // Copies into a new ArrayList, so changes the caller makes to its own list after this call
        // are not seen here. Null becomes an empty list.
        this.customEsFilterFields = customEsFilterFields == null ? new ArrayList<>() : new ArrayList<>(customEsFilterFields);
    }

    public List<MalFilterItem> getMalFilterItemList() {
        return malFilterItemList;
    }

    public void setMalFilterItemList(List<MalFilterItem> malFilterItemList) {
        // Same copy and null rule as the custom filter list.
        this.malFilterItemList = malFilterItemList == null ? new ArrayList<>() : new ArrayList<>(malFilterItemList);
    }

    public Long getProductObtainId() {
        return productObtainId;
    }

    public void setProductObtainId(Long productObtainId) {
        this.productObtainId = productObtainId;
    }
}
