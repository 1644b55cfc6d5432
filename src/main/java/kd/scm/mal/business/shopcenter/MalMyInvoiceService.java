/*
 * Opens the invoice list (pur_invoice) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 发票查询（发票登记 pur_invoice）：按菜单的页签打开其列表
 */
public class MalMyInvoiceService extends MalDefaultService {

    public MalMyInvoiceService() {
        super("pur_invoice", null);
    }
}
