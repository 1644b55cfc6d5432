/*
 * Opens the purchase receipt list (pur_receipt) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 收货确认（采购收货单 pur_receipt）：按菜单的页签打开其列表
 */
public class MalReceiptService extends MalDefaultService {

    public MalReceiptService() {
        super("pur_receipt", null);
    }
}
