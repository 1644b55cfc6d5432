/*
 * Stock of an e-commerce goods item, held only as a description string with no quantity.
 */
package kd.scm.common.ecapi.entity;

/**
 * 电商商品库存
 */
public class StockInfo {

    /** 库存状态描述，如“有货”“无货” */
    private String stockStateDesc;

    public String getStockStateDesc() {
        return stockStateDesc;
    }

    public void setStockStateDesc(String stockStateDesc) {
        this.stockStateDesc = stockStateDesc;
    }
}
