/*
 * Carries one supplier's freight figures. Both amounts start at BigDecimal.ZERO, but the setters
 * store whatever they receive, null included, so a value is only certain to be non-null if no null
 * was ever set. supplierName stays null until set.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;

/**
 * 供应商的运费：运费、还差多少包邮、供应商名称
 */
public class MalFreightInfo {

    private BigDecimal freight = BigDecimal.ZERO;
    private BigDecimal differenceAmount = BigDecimal.ZERO;
    private String supplierName;

    public BigDecimal getFreight() {
        return freight;
    }

    public void setFreight(BigDecimal freight) {
        this.freight = freight;
    }

    public BigDecimal getDifferenceAmount() {
        return differenceAmount;
    }

    public void setDifferenceAmount(BigDecimal differenceAmount) {
        this.differenceAmount = differenceAmount;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }
}
