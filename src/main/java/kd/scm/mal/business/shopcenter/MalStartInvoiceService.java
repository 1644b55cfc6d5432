/*
 * Opens the invoice request list (pur_invoicerequest) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 开票管理（开票申请 pur_invoicerequest）：按菜单的页签打开其列表
 */
public class MalStartInvoiceService extends MalDefaultService {

    public MalStartInvoiceService() {
        super("pur_invoicerequest", null);
    }
}
