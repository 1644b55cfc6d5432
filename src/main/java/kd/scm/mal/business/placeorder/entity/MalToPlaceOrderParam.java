/*
 * The item list starts empty and the setter turns null into a new empty list, so
 * getMalToPlaceOrderItemList never returns null; any other list is kept by reference, not copied.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 下单参数：需求部门、业务类型、采购员、收货信息、是否先校验商品，及下单商品
 */
public class MalToPlaceOrderParam {

    /**
     * A primitive, so it is false unless set, and goods are not validated first by default.
     */
    private boolean validateGoodsForPlaceOrder;
    private Long businessType;
    private Long personId;
    /**
     * A primitive long, unlike the other IDs: it cannot be null and is 0 until set, the same value
     * MalOrgRelation uses for an absent organization.
     */
    private long dptOrgId;
    private Long receiptId;
    private List<MalToPlaceOrderItem> malToPlaceOrderItemList = new ArrayList<>();

    public boolean isValidateGoodsForPlaceOrder() {
        return validateGoodsForPlaceOrder;
    }

    public void setValidateGoodsForPlaceOrder(boolean validateGoodsForPlaceOrder) {
        this.validateGoodsForPlaceOrder = validateGoodsForPlaceOrder;
    }

    public Long getBusinessType() {
        return businessType;
    }

    public void setBusinessType(Long businessType) {
        this.businessType = businessType;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public long getDptOrgId() {
        return dptOrgId;
    }

    public void setDptOrgId(long dptOrgId) {
        this.dptOrgId = dptOrgId;
    }

    public Long getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(Long receiptId) {
        this.receiptId = receiptId;
    }

    public List<MalToPlaceOrderItem> getMalToPlaceOrderItemList() {
        return malToPlaceOrderItemList;
    }

    public void setMalToPlaceOrderItemList(List<MalToPlaceOrderItem> malToPlaceOrderItemList) {
        this.malToPlaceOrderItemList = malToPlaceOrderItemList == null ? new ArrayList<>() : malToPlaceOrderItemList;
    }
}
