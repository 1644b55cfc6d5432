/*
 * Opens the purchase inbound list (pur_instock) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 入库（采购入库单 pur_instock）：按菜单的页签打开其列表
 */
public class MalInstockService extends MalDefaultService {

    public MalInstockService() {
        super("pur_instock", null);
    }
}
