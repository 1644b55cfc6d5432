/*
 * Bean for one price comparison between a mall goods item and the same item on an e-commerce
 * platform, with plain getters and setters. Its price is never null.
 */
package kd.scm.mal.domain.model.compare;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 商品的比价记录（pmm_compareprice）：商品与电商平台上同一商品的比价，平台、SKU、名称、比价时的价格、比价结果（"1" 商品价为最低价）。
 * 记录 ID 即比价页 ID（下单时记入订单）。
 */
public class ComparePriceInfo {

    private Long pageId;
    private Long goodsId;
    private String platform;
    private String sku;
    private String name;
    /**
     * Starts at zero, and the setter maps null to zero, so readers can do arithmetic without a
     * null check.
     */
    private BigDecimal price = BigDecimal.ZERO;
    private String compareResult;
    private Date compareTime;

    /** 比价记录 ID */
    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    /** 比价的电商平台 */
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 平台上的价格 */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price == null ? BigDecimal.ZERO : price;
    }

    /** 比价结果："1" 商品价为最低价，"0" 非最低价 */
    public String getCompareResult() {
        return compareResult;
    }

    public void setCompareResult(String compareResult) {
        this.compareResult = compareResult;
    }

    public Date getCompareTime() {
        return compareTime;
    }

    public void setCompareTime(Date compareTime) {
        this.compareTime = compareTime;
    }
}
