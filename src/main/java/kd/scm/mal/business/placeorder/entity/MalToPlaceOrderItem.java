/*
 * Holds what a caller supplies to order one item: the goods ID or number with its platform, the
 * quantity, optional classification, price-comparison and ERP source references, and extension
 * values. Unlike MalPlaceOrderItem, it has defaults.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 下单商品参数：商品、数量、用途、费用项目、采购类型、行类型、比价与 ERP 来源单据，及扩展字段
 */
public class MalToPlaceOrderItem {

    private Long goodsId;
    private String goodsNumber;
    private String platform;
    /**
     * Defaults to 1, so an item added without setQty orders one unit; the setter does not guard
     * against null, so setQty(null) replaces the default.
     */
    private BigDecimal qty = BigDecimal.ONE;
    private Long costProjectId;
    private Long goodsUseId;
    private Long purTypeId;
    private Long lineTypeId;
    private Long compareId;
    /**
     * The ERP source fields are text stored as given; no link between the type, ID and entry ID is
     * checked.
     */
    private String erpSourceBillType;
    private String erpSourceId;
    private String erpSourceEntryId;
    /**
     * LinkedHashMap keeps insertion order, so entries are read back in the order they were put in.
     */
    private Map<String, Object> extFiledMap = new LinkedHashMap<>();

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getCostProjectId() {
        return costProjectId;
    }

    public void setCostProjectId(Long costProjectId) {
        this.costProjectId = costProjectId;
    }

    public Long getGoodsUseId() {
        return goodsUseId;
    }

    public void setGoodsUseId(Long goodsUseId) {
        this.goodsUseId = goodsUseId;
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

    public String getErpSourceBillType() {
        return erpSourceBillType;
    }

    public void setErpSourceBillType(String erpSourceBillType) {
        this.erpSourceBillType = erpSourceBillType;
    }

    public String getErpSourceId() {
        return erpSourceId;
    }

    public void setErpSourceId(String erpSourceId) {
        this.erpSourceId = erpSourceId;
    }

    public String getErpSourceEntryId() {
        return erpSourceEntryId;
    }

    public void setErpSourceEntryId(String erpSourceEntryId) {
        this.erpSourceEntryId = erpSourceEntryId;
    }

    /** 扩展字段（下单页分录字段 → 值），不为 null */
    public Map<String, Object> getExtFiledMap() {
        return extFiledMap;
    }

    public void setExtFiledMap(Map<String, Object> extFiledMap) {
        // Null becomes a new empty LinkedHashMap; any other map is kept by reference rather than
        // copied, and it keeps its own ordering.
        this.extFiledMap = extFiledMap == null ? new LinkedHashMap<>() : extFiledMap;
    }
}
