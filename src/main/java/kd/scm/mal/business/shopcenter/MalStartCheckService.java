/*
 * Opens the reconciliation start list (pur_thirddatafilter) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 发起对账（pur_thirddatafilter）：按菜单的页签打开其列表
 */
public class MalStartCheckService extends MalDefaultService {

    public MalStartCheckService() {
        super("pur_thirddatafilter", null);
    }
}
