/*
 * Opens the mall return request list (mal_returnreq) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 退货申请（商城退货申请 mal_returnreq）：按菜单的页签打开其列表
 */
public class MalReturnReqService extends MalDefaultService {

    public MalReturnReqService() {
        super("mal_returnreq", null);
    }
}
