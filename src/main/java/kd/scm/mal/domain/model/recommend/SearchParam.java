/*
 * Plain mutable bean of strings describing the current product for a recommendation search. No
 * field is checked or defaulted, so any of them can be null.
 */
package kd.scm.mal.domain.model.recommend;

/**
 * 为您推荐的搜索参数：当前商品、来源、分类编码、商品名称
 */
public class SearchParam {

    /**
     * The product id is kept as text, unlike the Long goods ids in other models.
     */
    private String productId;
    private String source;
    private String categoryNumber;
    private String productName;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCategoryNumber() {
        return categoryNumber;
    }

    public void setCategoryNumber(String categoryNumber) {
        this.categoryNumber = categoryNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
