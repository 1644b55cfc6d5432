package kd.scm.common.ecapi.entity;

/**
 * 电商商品信息
 */
public class GoodsInfo {

    /** 商品编码（电商 SKU） */
    private String productId;
    private String productName;
    private String productImgPath;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductImgPath() {
        return productImgPath;
    }

    public void setProductImgPath(String productImgPath) {
        this.productImgPath = productImgPath;
    }
}
