/*
 * Opens the purchase return-out list (pur_return) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 退货入库（采购退料单 pur_return）：按菜单的页签打开其列表
 */
public class MalReturnService extends MalDefaultService {

    public MalReturnService() {
        super("pur_return", null);
    }
}
