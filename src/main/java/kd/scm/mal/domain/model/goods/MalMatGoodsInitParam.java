package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

/**
 * 商城商品初始化参数：商品、电商 SKU、来源、数量、收货地址（行政区划 ID）、组织、比价记录。
 * 电商商品未同步到商城时商品 ID 为 0，按来源和 SKU 取电商平台的商品。
 */
public class MalMatGoodsInitParam {

    private Long goodsId;
    private String sku;
    private String platform;
    private BigDecimal qty;
    private String addressId;
    private Long orgId;
    private Long compareId;

    public MalMatGoodsInitParam() {
    }

    /**
     * 按商品（含电商 SKU）构建参数
     */
    public static MalMatGoodsInitParam buildGeneralParamWithSku(Long goodsId, String sku, String source, BigDecimal qty,
            String addressId, Long orgId) {
        MalMatGoodsInitParam param = new MalMatGoodsInitParam();
        param.goodsId = goodsId;
        param.sku = sku;
        param.platform = source;
        param.qty = qty;
        param.addressId = addressId;
        param.orgId = orgId;
        return param;
    }

    /**
     * 按商品构建参数（不带电商 SKU）
     */
    public static MalMatGoodsInitParam buildGeneralParam(long goodsId, String source, BigDecimal qty, String addressId,
            long orgId) {
        return buildGeneralParamWithSku(goodsId, null, source, qty, addressId, orgId);
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public String getSku() {
        return sku;
    }

    public String getPlatform() {
        return platform;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public String getAddressId() {
        return addressId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** 比价记录 ID：大于 0 时商品的比价只取这条记录 */
    public Long getCompareId() {
        return compareId;
    }

    public void setCompareId(Long compareId) {
        this.compareId = compareId;
    }
}
