/*
 * Mutable parameters for one goods-initialisation request, built either from a goods id (with or
 * without an e-commerce SKU) or from a purchase plan row. The plan path fills the material, plan,
 * source-bill, line-type, unit and org fields. Through setEntryReqOrgId it also makes the
 * requesting org the org used for prices. The goods path fills goods, SKU, platform, quantity,
 * address and org. Later steps add the chosen mapping, the goods unit and the stock-query quantity
 * through setters.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商城商品初始化参数：商品、电商 SKU、来源、数量、收货地址（行政区划 ID）、组织、比价记录。
 * 电商商品未同步到商城时商品 ID 为 0，按来源和 SKU 取电商平台的商品。
 * <p>
 * 采购计划选购时另带计划行的物料、计划、来源申请单、行类型、单位、需求/收货组织和选用的商品物料对应关系。
 */
public class MalMatGoodsInitParam {

    /**
     * Null on the plan path until setGoodsId is called.
     */
    private Long goodsId;
    private String sku;
    private String platform;
    private BigDecimal qty;
    private String addressId;
    /**
     * Also written by setEntryReqOrgId, so whichever of the two setters runs last decides the org.
     */
    private Long orgId;
    private Long compareId;

    private Long materialId;
    private Long planId;
    private Long planEntryId;
    private String srcBillId;
    private String srcEntryId;
    private String srcBillType;
    private Long linetypeId;
    private Long unitId;
    private Long entryReqOrgId;
    private Long entryRcvOrgId;
    private Long goodsMappingId;
    private Long goodsUnitId;
    private BigDecimal qtyForQueryStock;

    public MalMatGoodsInitParam() {
    }

    /**
     * 采购计划行的物料参数（商品另设）
     *
     * @param materialId 物料
     * @param qty 数量
     * @param addressId 收货地址（行政区划 ID）
     * @param planEntryId 采购计划分录 ID
     */
    public MalMatGoodsInitParam(long materialId, BigDecimal qty, String addressId, Long planEntryId) {
        this.materialId = materialId;
        this.qty = qty;
        this.addressId = addressId;
        this.planEntryId = planEntryId;
    }

    /**
     * 按采购计划行（{@code MalPlan} 查询的行）构建选购参数：数量为计划数量减已下单数量，组织为需求组织
     *
     * @param planRow 采购计划行
     * @param addressId 收货地址（行政区划 ID）
     */
    public static MalMatGoodsInitParam getParamForInitPurchase(DynamicObject planRow, String addressId) {
        // The quantity is what is left to order, e.g. planned 10 and ordered 4 gives 6; nothing
        // here stops a zero or negative result.
        MalMatGoodsInitParam param = new MalMatGoodsInitParam(planRow.getLong("entryentity.material.id"),
                planRow.getBigDecimal("entryentity.qty").subtract(planRow.getBigDecimal("entryentity.orderedqty")),
                addressId, planRow.getLong("entryentity.id"));
        param.planId = planRow.getLong("id");
        param.srcBillId = planRow.getString("entryentity.srcbillid");
        param.srcEntryId = planRow.getString("entryentity.srcentryid");
        param.srcBillType = planRow.getString("entryentity.srcbilltype");
        param.linetypeId = planRow.getLong("entryentity.linetype.id");
        param.unitId = planRow.getLong("entryentity.unit.id");
        // Goes through the setter, not the field, so orgId becomes the same requesting org.
        param.setEntryReqOrgId(planRow.getLong("entryentity.entryreqorg.id"));
        // The receiving org is stored on its own and does not change orgId.
        param.entryRcvOrgId = planRow.getLong("entryentity.entryrcvorg.id");
        return param;
    }

    /**
     * 按商品（含电商 SKU）构建参数
     */
    public static MalMatGoodsInitParam buildGeneralParamWithSku(Long goodsId, String sku, String source, BigDecimal qty,
            String addressId, Long orgId) {
        // The no-arg constructor leaves every plan field null, so getMaterialId, getPlanId and the
        // like return null for parameters built this way.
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
        // Passes a null SKU; the primitive goodsId and orgId are boxed, so neither can be null on
        // this path.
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

    /**
     * A later step uses this to attach goods to a parameter built from a plan row.
     */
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

    /** 物料 ID */
    public Long getMaterialId() {
        return materialId;
    }

    /** 采购计划 ID */
    public Long getPlanId() {
        return planId;
    }

    /** 采购计划分录 ID */
    public Long getPlanEntryId() {
        return planEntryId;
    }

    /** 来源申请单 ID */
    public String getSrcBillId() {
        return srcBillId;
    }

    /** 来源申请单分录 ID */
    public String getSrcEntryId() {
        return srcEntryId;
    }

    /** 来源单据类型（如 pm_purapplybill） */
    public String getSrcBillType() {
        return srcBillType;
    }

    /** 行类型 ID */
    public Long getLinetypeId() {
        return linetypeId;
    }

    /** 计划行的计量单位 ID */
    public Long getUnitId() {
        return unitId;
    }

    /** 需求组织 ID */
    public Long getEntryReqOrgId() {
        return entryReqOrgId;
    }

    /** 需求组织，同时作为取价格的组织 */
    public void setEntryReqOrgId(long entryReqOrgId) {
        this.entryReqOrgId = entryReqOrgId;
        this.orgId = entryReqOrgId;
    }

    /** 收货组织 ID */
    public Long getEntryRcvOrgId() {
        return entryRcvOrgId;
    }

    /** 选用的商品物料对应关系（pmm_prodmatmapping）ID，未对应商品时为 null */
    public Long getGoodsMappingId() {
        return goodsMappingId;
    }

    /**
     * Holds null when the plan line has no matching goods, as the getter's comment states.
     */
    public void setGoodsMappingId(Long goodsMappingId) {
        this.goodsMappingId = goodsMappingId;
    }

    /** 商品的计量单位 ID */
    public void setGoodsUnitId(Long goodsUnitId) {
        this.goodsUnitId = goodsUnitId;
    }

    /** 取库存的数量（结算校验库存时为购买数量） */
    public void setQtyForQueryStock(BigDecimal qtyForQueryStock) {
        this.qtyForQueryStock = qtyForQueryStock;
    }
}
