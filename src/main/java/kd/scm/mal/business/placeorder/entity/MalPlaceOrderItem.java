/*
 * Describes one order line as it is prepared for placement: the goods and supplier, display text,
 * quantity and money values, tax data, material mapping, purchase and line types, price-comparison
 * details and ERP source references. It is a plain holder with no defaults and no checks. Every
 * field starts null and every setter stores its argument unchanged, so derived values such as
 * goodsAmount or taxAmount are never computed here and must be set consistently by whoever fills
 * the object.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 下单商品：商品信息、价格与金额、税率、物料与采购类型、比价与 ERP 来源
 */
public class MalPlaceOrderItem {

    /** 商品 */
    private Long goodsId;
    /** 供应商 */
    private Long supplierId;
    /** 计量单位 */
    private Long productUnitId;
    /** 电商平台 */
    private String platform;
    /** 商品编码（电商为 SKU） */
    private String goodsNumber;
    /** 图片 */
    private String thumbnail;
    /** 名称 */
    private String goodsName;
    /** 规格型号 */
    private String productModel;
    /** 协议编号 */
    private String protocolNo;
    /** 库存描述 */
    private String stockDesc;
    /** 数量 */
    private BigDecimal qty;
    /** 含税单价 */
    private BigDecimal goodsPrice;
    /** 含税金额 */
    private BigDecimal goodsAmount;
    /** 最小起订量 */
    private BigDecimal minOrderQty;
    /** 附加费 */
    private BigDecimal extAmount;
    /** 分摊运费 */
    private BigDecimal avgFreight;
    /** 含税单价 */
    private BigDecimal taxPrice;
    /** 价税合计 */
    private BigDecimal taxAmount;
    /** 税率（%） */
    private BigDecimal taxRate;
    /** 税率 */
    private Long taxRateId;
    /** 商品用途 */
    private Long goodsUseId;
    /** 费用项目 */
    private Long costProjectId;
    /** 物料（来源单据指定） */
    private Long materialId;
    /** 对应物料 */
    private Long autoMappingMaterialId;
    /** 采购类型 */
    private Long purTypeId;
    /** 行类型 */
    private Long lineTypeId;
    /** 比价记录 */
    private Long compareId;
    /** 比价结果 */
    private String compareResult;
    /** 比价说明 */
    private String compareRemark;
    /** ERP 来源单据类型 */
    private String erpSourceBillType;
    /** ERP 来源单据 */
    private String erpSourceId;
    /** ERP 来源单据分录 */
    private String erpSourceEntryId;
    /** 备注 */
    private String note;
    /**
     * Extension values keyed by field name; unlike the map in MalToPlaceOrderItem, this one starts
     * null and its setter keeps null as given.
     */
    private Map<String, Object> extFiledMap;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public Long getProductUnitId() {
        return productUnitId;
    }

    public void setProductUnitId(Long productUnitId) {
        this.productUnitId = productUnitId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getProductModel() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public String getProtocolNo() {
        return protocolNo;
    }

    public void setProtocolNo(String protocolNo) {
        this.protocolNo = protocolNo;
    }

    public String getStockDesc() {
        return stockDesc;
    }

    public void setStockDesc(String stockDesc) {
        this.stockDesc = stockDesc;
    }

    public BigDecimal getQty() {
        return qty;
    }

    /**
     * No scale or sign check is made, and the amount fields are not recalculated when the quantity
     * changes.
     */
    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getGoodsPrice() {
        return goodsPrice;
    }

    /**
     * Kept apart from taxPrice, which carries the same description; the class never copies one
     * into the other, so each has to be set on its own.
     */
    public void setGoodsPrice(BigDecimal goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public BigDecimal getGoodsAmount() {
        return goodsAmount;
    }

    /**
     * Not derived from qty and goodsPrice: for example, setting qty 3 and price 10.00 leaves
     * goodsAmount unchanged until 30.00 is set.
     */
    public void setGoodsAmount(BigDecimal goodsAmount) {
        this.goodsAmount = goodsAmount;
    }

    public BigDecimal getMinOrderQty() {
        return minOrderQty;
    }

    /**
     * Only stored; this class does not compare qty against it.
     */
    public void setMinOrderQty(BigDecimal minOrderQty) {
        this.minOrderQty = minOrderQty;
    }

    public BigDecimal getExtAmount() {
        return extAmount;
    }

    /**
     * A per-line surcharge; the entity's totalExtAmount is a separate field and is not summed from
     * these values here.
     */
    public void setExtAmount(BigDecimal extAmount) {
        this.extAmount = extAmount;
    }

    public BigDecimal getAvgFreight() {
        return avgFreight;
    }

    /**
     * Only stored; no split of the entity's freight across its lines is done in this class.
     */
    public void setAvgFreight(BigDecimal avgFreight) {
        this.avgFreight = avgFreight;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    /**
     * Not derived from taxPrice, qty or taxRate; it holds whatever value was last set.
     */
    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    /**
     * A percentage value, so 13 means 13 percent: on a net amount of 100.00 it gives 13.00 of tax,
     * not 1300.
     */
    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public Long getTaxRateId() {
        return taxRateId;
    }

    /**
     * Not checked against taxRate, so the record reference and the percentage can disagree unless
     * the caller keeps them matched.
     */
    public void setTaxRateId(Long taxRateId) {
        this.taxRateId = taxRateId;
    }

    public Long getGoodsUseId() {
        return goodsUseId;
    }

    public void setGoodsUseId(Long goodsUseId) {
        this.goodsUseId = goodsUseId;
    }

    public Long getCostProjectId() {
        return costProjectId;
    }

    public void setCostProjectId(Long costProjectId) {
        this.costProjectId = costProjectId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    /**
     * One of two material fields, the other being autoMappingMaterialId; this class never chooses
     * between them or fills one from the other.
     */
    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getAutoMappingMaterialId() {
        return autoMappingMaterialId;
    }

    public void setAutoMappingMaterialId(Long autoMappingMaterialId) {
        this.autoMappingMaterialId = autoMappingMaterialId;
    }

    public Long getPurTypeId() {
        return purTypeId;
    }

    public void setPurTypeId(Long purTypeId) {
        this.purTypeId = purTypeId;
    }

    public Long getLineTypeId() {
        return lineTypeId;
    }

    public void setLineTypeId(Long lineTypeId) {
        this.lineTypeId = lineTypeId;
    }

    public Long getCompareId() {
        return compareId;
    }

    public void setCompareId(Long compareId) {
        this.compareId = compareId;
    }

    public String getCompareResult() {
        return compareResult;
    }

    /**
     * Stored as free text next to compareId and compareRemark, with no format enforced.
     */
    public void setCompareResult(String compareResult) {
        this.compareResult = compareResult;
    }

    public String getCompareRemark() {
        return compareRemark;
    }

    public void setCompareRemark(String compareRemark) {
        this.compareRemark = compareRemark;
    }

    public String getErpSourceBillType() {
        return erpSourceBillType;
    }

    public void setErpSourceBillType(String erpSourceBillType) {
        this.erpSourceBillType = erpSourceBillType;
    }

    public String getErpSourceId() {
        return erpSourceId;
    }

    /**
     * A String while the other IDs are Long, so an ERP identifier is kept as given with no numeric
     * conversion.
     */
    public void setErpSourceId(String erpSourceId) {
        this.erpSourceId = erpSourceId;
    }

    public String getErpSourceEntryId() {
        return erpSourceEntryId;
    }

    public void setErpSourceEntryId(String erpSourceEntryId) {
        this.erpSourceEntryId = erpSourceEntryId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /** 扩展字段，可为 null */
    public Map<String, Object> getExtFiledMap() {
        return extFiledMap;
    }

    /**
     * Keeps the caller's map by reference, so later changes to that map show through
     * getExtFiledMap.
     */
    public void setExtFiledMap(Map<String, Object> extFiledMap) {
        this.extFiledMap = extFiledMap;
    }
}
