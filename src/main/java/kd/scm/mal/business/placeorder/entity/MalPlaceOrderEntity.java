/*
 * Gathers everything needed to place the order with one supplier: the items, invoice and payment
 * choices, money totals, people, organizations, delivery address and optional freight details. The
 * money fields start at zero and the item list starts empty, but every setter stores its argument
 * as given, null included. The item list, organization, address and freight objects are held by
 * reference, so a change made through any holder of the same object shows here too.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.scm.mal.business.org.entity.MalOrgRelation;
import kd.scm.mal.business.receipt.entity.MalReceipt;

/**
 * 一个供应商的下单信息：商品、金额与运费、开票与支付、人员、组织、收货信息
 */
public class MalPlaceOrderEntity {

    /** 电商平台 */
    private String platform;
    /** 下单商品 */
    private List<MalPlaceOrderItem> placeOrderItemList = new ArrayList<>();
    /** 发票类型（电商） */
    private String invoiceTypeId;
    /** 开票方式 */
    private String invoiceType;
    /** 支付方式 */
    private String payType;
    /** 备注 */
    private String remark;
    /** 附加费合计 */
    private BigDecimal totalExtAmount = BigDecimal.ZERO;
    /** 商品金额合计 */
    private BigDecimal totalGoodsAmt = BigDecimal.ZERO;
    /** 运费 */
    private BigDecimal freight = BigDecimal.ZERO;
    /** 小计 */
    private BigDecimal subTotalAmount = BigDecimal.ZERO;
    /** 币别 */
    private Long curr;
    /** 采购员 */
    private Long personId;
    /** 申请人 */
    private Long reqPersonId;
    /** 业务类型 */
    private Long businessTypeId;
    /** 要求到货日期 */
    private Date deliDate;
    /** 组织 */
    private MalOrgRelation malOrgRelation;
    /** 收货信息 */
    private MalReceipt malReceipt;
    /** 运费信息，没有运费时为 null */
    private MalFreightInfo malFreightInfo;

    public String getPlatform() {
        return platform;
    }

    /**
     * Separate from each item's own platform field; nothing in this class checks that they agree.
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Returns the live list, so adding or removing items through it changes this entity.
     */
    public List<MalPlaceOrderItem> getPlaceOrderItemList() {
        return placeOrderItemList;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and accepts null, after which
     * getPlaceOrderItemList returns null.
     */
    public void setPlaceOrderItemList(List<MalPlaceOrderItem> placeOrderItemList) {
        this.placeOrderItemList = placeOrderItemList;
    }

    public String getInvoiceTypeId() {
        return invoiceTypeId;
    }

    public void setInvoiceTypeId(String invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public BigDecimal getTotalExtAmount() {
        return totalExtAmount;
    }

    public void setTotalExtAmount(BigDecimal totalExtAmount) {
        this.totalExtAmount = totalExtAmount;
    }

    public BigDecimal getTotalGoodsAmt() {
        return totalGoodsAmt;
    }

    public void setTotalGoodsAmt(BigDecimal totalGoodsAmt) {
        this.totalGoodsAmt = totalGoodsAmt;
    }

    public BigDecimal getFreight() {
        return freight;
    }

    /**
     * Held apart from malFreightInfo; setting one does not update the other.
     */
    public void setFreight(BigDecimal freight) {
        this.freight = freight;
    }

    public BigDecimal getSubTotalAmount() {
        return subTotalAmount;
    }

    /**
     * Not computed here from goods amount, surcharge and freight; it is whatever value the caller
     * last set.
     */
    public void setSubTotalAmount(BigDecimal subTotalAmount) {
        this.subTotalAmount = subTotalAmount;
    }

    public Long getCurr() {
        return curr;
    }

    public void setCurr(Long curr) {
        this.curr = curr;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getReqPersonId() {
        return reqPersonId;
    }

    public void setReqPersonId(Long reqPersonId) {
        this.reqPersonId = reqPersonId;
    }

    public Long getBusinessTypeId() {
        return businessTypeId;
    }

    public void setBusinessTypeId(Long businessTypeId) {
        this.businessTypeId = businessTypeId;
    }

    public Date getDeliDate() {
        return deliDate;
    }

    /**
     * Stored by reference, and Date is mutable, so later changes to the caller's Date object show
     * here.
     */
    public void setDeliDate(Date deliDate) {
        this.deliDate = deliDate;
    }

    public MalOrgRelation getMalOrgRelation() {
        return malOrgRelation;
    }

    /**
     * Stored by reference, so later setter calls on that relation are seen through this entity.
     */
    public void setMalOrgRelation(MalOrgRelation malOrgRelation) {
        this.malOrgRelation = malOrgRelation;
    }

    public MalReceipt getMalReceipt() {
        return malReceipt;
    }

    public void setMalReceipt(MalReceipt malReceipt) {
        this.malReceipt = malReceipt;
    }

    public MalFreightInfo getMalFreightInfo() {
        return malFreightInfo;
    }

    public void setMalFreightInfo(MalFreightInfo malFreightInfo) {
        this.malFreightInfo = malFreightInfo;
    }
}
