/*
 * Holds the mall search page's state: results, source, category, brand, signed-goods and price
 * filters, the sort choice, and the more-toggles and tags of the filter rows.
 * filterAndSortBySelected keeps the goods that pass every active filter and then sorts them by
 * price or sales; the default sort keeps input order. changeSortText flips the price or sales
 * direction when the active choice is picked again, and it remembers the last direction of each. A
 * selection that is all, empty or null means no filter, and a price bound counts only when above
 * zero.
 */
package kd.scm.mal.common.search;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.common.util.MalNewSearchUtils;

/**
 * 商城搜索列表的状态：搜索结果、来源/分类/品牌/签约/价格过滤、排序、标签与展开状态（存页面缓存）
 */
public class MalSearchModel {

    /**
     * Sort labels. Price and sales labels carry an arrow suffix that marks direction, and sorting
     * reads only the label's prefix and its last character.
     */
    public static final String DEFALUT = "综合";
    public static final String PRICE = "价格";
    public static final String SALES = "销量";
    /**
     * Selection value that means no filter; it is compared ignoring case.
     */
    private static final String ALL = "all";
    private static final String ASC = "↑";
    private static final String DESC = "↓";

    private List<GoodsInfo> productList = new ArrayList<>();
    private String searchText;
    private List<String> searchFields = new ArrayList<>();
    /** 搜索方式：1 关键字，2 策略，3 分类 */
    private String searchType;
    /**
     * The active sort label starts as the default sort, which leaves result order unchanged.
     */
    private String sortText = DEFALUT;
    private String priceSortText = PRICE + ASC;
    private String salesSortText = SALES + DESC;
    /**
     * Category and brand selections are stored as source, underscore and id, which is how the
     * filter compares them.
     */
    private String selectedSource = ALL;
    private String selectedCategory = ALL;
    private String selectedBrand = ALL;
    /**
     * Signed-goods filter flag; only goods whose source is ECPLATFORM_SELF are checked against it.
     */
    private boolean qysp;
    /**
     * Inclusive price bounds; null, zero or negative means unbounded.
     */
    private BigDecimal startPrice;
    private BigDecimal endPrice;
    /**
     * The category more-toggle starts at 1 and the brand toggle at 0.
     */
    private int categoryMore = 1;
    private int brandMore;
    private List<String> categoryMoreKeys = new ArrayList<>();
    private List<String> brandMoreKeys = new ArrayList<>();
    private Map<String, String> sourceTagsMap = new HashMap<>();
    private Map<String, String> categoryTagsMap = new HashMap<>();
    private Map<String, String> brandTagsMap = new HashMap<>();

    /**
     * 按选中的来源、分类、品牌、签约商品、价格区间过滤，再按当前排序
     */
    public List<GoodsInfo> filterAndSortBySelected(List<GoodsInfo> goodsInfos) {
        // Category and brand ids are prefixed with the source, so one id from two sources stays
        // distinct; for example, source 1 with category 88 matches the selection 1_88. With the
        // signed filter on, goods from other sources always pass, while self-operated goods pass
        // only when centralpurtype is the string 1. Goods without a price count as 0, so any start
        // bound above 0 drops them.
        List<GoodsInfo> result = goodsInfos.stream()
                .filter(g -> isAll(selectedSource) || selectedSource.equals(g.getProductSource()))
                .filter(g -> isAll(selectedCategory) || selectedCategory.equals(g.getProductSource() + "_" + g.getCategoryId()))
                .filter(g -> isAll(selectedBrand) || selectedBrand.equals(g.getProductSource() + "_" + g.getBrandId()))
                .filter(g -> !qysp || "1".equals(g.getCentralpurtype())
                        || !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(g.getProductSource()))
                .filter(g -> !isSet(startPrice) || price(g).compareTo(startPrice) >= 0)
                .filter(g -> !isSet(endPrice) || price(g).compareTo(endPrice) <= 0)
                .collect(Collectors.toList());
        // Ascending unless the label ends with the down arrow; goods without a price sort as 0.
        if (sortText.startsWith(PRICE)) {
            Comparator<GoodsInfo> byPrice = Comparator.comparing(MalSearchModel::price);
            result.sort(sortText.endsWith(DESC) ? byPrice.reversed() : byPrice);
        } else if (sortText.startsWith(SALES)) {
            // Called only for the sales sort and only on the filtered list, right before the
            // comparator reads getSales.
            MalNewSearchUtils.getSales(result);
            Comparator<GoodsInfo> bySales = Comparator.comparing(GoodsInfo::getSales);
            // The opposite of price: descending unless the label ends with the up arrow.
            result.sort(sortText.endsWith(ASC) ? bySales : bySales.reversed());
        }
        return result;
    }

    private static boolean isAll(String selected) {
        return selected == null || selected.isEmpty() || ALL.equalsIgnoreCase(selected);
    }

    private static boolean isSet(BigDecimal price) {
        // A bound of zero or below has no effect.
        return price != null && price.signum() > 0;
    }

    private static BigDecimal price(GoodsInfo goodsInfo) {
        // A missing price counts as zero in both filtering and sorting.
        return goodsInfo.getShopPrice() == null ? BigDecimal.ZERO : goodsInfo.getShopPrice();
    }

    /**
     * 换排序：综合、价格↑/↓、销量↓/↑；再点当前的价格或销量排序时换方向
     */
    public void changeSortText(String sortText) {
        // A flip needs the clicked label to equal both the active label and the remembered one.
        // Example: with 价格↑ active, clicking 价格↑ sets both to 价格↓. Clicking a label that differs
        // from the remembered one just makes it active and leaves the memory unchanged.
        if (sortText.equals(this.sortText) && sortText.equals(priceSortText)) {
            priceSortText = PRICE + (sortText.endsWith(ASC) ? DESC : ASC);
            this.sortText = priceSortText;
        } else if (sortText.equals(this.sortText) && sortText.equals(salesSortText)) {
            // Same toggle for sales: 销量↓ picked again becomes 销量↑, and the reverse.
            salesSortText = SALES + (sortText.endsWith(DESC) ? ASC : DESC);
            this.sortText = salesSortText;
        } else {
            // Any other label, including the default sort, becomes active with no flip.
            this.sortText = sortText;
        }
    }

    /** 价格排序（首次为升序） */
    public String getPriceSortText() {
        return priceSortText;
    }

    public void setPriceSortText(String priceSortText) {
        this.priceSortText = priceSortText;
    }

    /** 销量排序（首次为降序） */
    public String getSalesSortText() {
        return salesSortText;
    }

    public void setSalesSortText(String salesSortText) {
        this.salesSortText = salesSortText;
    }

    public String getSortText() {
        return sortText;
    }

    public void setSortText(String sortText) {
        this.sortText = sortText;
    }

    /**
     * The list and map getters return the stored objects, and the setters keep the passed
     * reference without copying.
     */
    public List<GoodsInfo> getProductList() {
        return productList;
    }

    public void setProductList(List<GoodsInfo> productList) {
        this.productList = productList;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public List<String> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(List<String> searchFields) {
        this.searchFields = searchFields;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getSelectedSource() {
        return selectedSource;
    }

    public void setSelectedSource(String selectedSource) {
        this.selectedSource = selectedSource;
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(String selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    public String getSelectedBrand() {
        return selectedBrand;
    }

    public void setSelectedBrand(String selectedBrand) {
        this.selectedBrand = selectedBrand;
    }

    public boolean isQysp() {
        return qysp;
    }

    /**
     * A null argument is stored as false.
     */
    public void setQysp(Boolean qysp) {
        this.qysp = Boolean.TRUE.equals(qysp);
    }

    public BigDecimal getStartPrice() {
        return startPrice;
    }

    public void setStartPrice(BigDecimal startPrice) {
        this.startPrice = startPrice;
    }

    public BigDecimal getEndPrice() {
        return endPrice;
    }

    public void setEndPrice(BigDecimal endPrice) {
        this.endPrice = endPrice;
    }

    public int getCategoryMore() {
        return categoryMore;
    }

    public void setCategoryMore(int categoryMore) {
        this.categoryMore = categoryMore;
    }

    public int getBrandMore() {
        return brandMore;
    }

    public void setBrandMore(int brandMore) {
        this.brandMore = brandMore;
    }

    public List<String> getCategoryMoreKeys() {
        return categoryMoreKeys;
    }

    public void setCategoryMoreKeys(List<String> categoryMoreKeys) {
        this.categoryMoreKeys = categoryMoreKeys;
    }

    public List<String> getBrandMoreKeys() {
        return brandMoreKeys;
    }

    public void setBrandMoreKeys(List<String> brandMoreKeys) {
        this.brandMoreKeys = brandMoreKeys;
    }

    public Map<String, String> getSourceTagsMap() {
        return sourceTagsMap;
    }

    public void setSourceTagsMap(Map<String, String> sourceTagsMap) {
        this.sourceTagsMap = sourceTagsMap;
    }

    public Map<String, String> getCategoryTagsMap() {
        return categoryTagsMap;
    }

    public void setCategoryTagsMap(Map<String, String> categoryTagsMap) {
        this.categoryTagsMap = categoryTagsMap;
    }

    public Map<String, String> getBrandTagsMap() {
        return brandTagsMap;
    }

    public void setBrandTagsMap(Map<String, String> brandTagsMap) {
        this.brandTagsMap = brandTagsMap;
    }
}
