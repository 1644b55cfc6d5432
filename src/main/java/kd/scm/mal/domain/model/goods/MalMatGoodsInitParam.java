package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

/**
 * 商城商品初始化参数：商品、电商 SKU、来源、数量、收货地址、组织
 */
public class MalMatGoodsInitParam {

    private Long goodsId;
    private String sku;
    private String platform;
    private BigDecimal qty;
    private String addressId;
    private Long orgId;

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
}
