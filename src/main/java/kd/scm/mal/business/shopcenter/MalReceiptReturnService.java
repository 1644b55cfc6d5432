/*
 * Opens the purchase return list (pur_receipt_return) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 退货确认（采购退货单 pur_receipt_return）：按菜单的页签打开其列表
 */
public class MalReceiptReturnService extends MalDefaultService {

    public MalReceiptReturnService() {
        super("pur_receipt_return", null);
    }
}
