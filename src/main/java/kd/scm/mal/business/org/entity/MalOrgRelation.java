/*
 * Holds the seven organization IDs an order is placed under. Every field starts at 0 and every
 * setter maps null to 0, so no getter returns null and 0 is the single marker for an absent
 * organization.
 */
package kd.scm.mal.business.org.entity;

/**
 * 下单的组织：需求部门、成本中心、采购组织、收货组织、结算组织、收票组织、费用承担组织（没有时为 0）
 */
public class MalOrgRelation {

    /**
     * The 0 default matches what the setters store for null, so a fresh object and one given nulls
     * look the same.
     */
    private Long depOrgId = 0L;
    private Long costOrgId = 0L;
    private Long purOrgId = 0L;
    private Long rcvOrgId = 0L;
    private Long settleOrgId = 0L;
    private Long invoiceOrgId = 0L;
    private Long expenseOrgId = 0L;

    public Long getDepOrgId() {
        return depOrgId;
    }

    public void setDepOrgId(Long depOrgId) {
        // Replacing null with 0 means a reader that unboxes the getter's value gets 0 instead of a
        // NullPointerException.
        this.depOrgId = depOrgId == null ? 0L : depOrgId;
    }

    public Long getCostOrgId() {
        return costOrgId;
    }

    public void setCostOrgId(Long costOrgId) {
        this.costOrgId = costOrgId == null ? 0L : costOrgId;
    }

    public Long getPurOrgId() {
        return purOrgId;
    }

    public void setPurOrgId(Long purOrgId) {
        this.purOrgId = purOrgId == null ? 0L : purOrgId;
    }

    public Long getRcvOrgId() {
        return rcvOrgId;
    }

    public void setRcvOrgId(Long rcvOrgId) {
        this.rcvOrgId = rcvOrgId == null ? 0L : rcvOrgId;
    }

    public Long getSettleOrgId() {
        return settleOrgId;
    }

    public void setSettleOrgId(Long settleOrgId) {
        this.settleOrgId = settleOrgId == null ? 0L : settleOrgId;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId == null ? 0L : invoiceOrgId;
    }

    public Long getExpenseOrgId() {
        return expenseOrgId;
    }

    public void setExpenseOrgId(Long expenseOrgId) {
        this.expenseOrgId = expenseOrgId == null ? 0L : expenseOrgId;
    }
}
