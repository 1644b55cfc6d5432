/*
 * Opens the third-party reconciliation data list (pur_thirddata) through the default menu-tab
 * handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 对账数据导入（第三方对账数据 pur_thirddata）：按菜单的页签打开其列表
 */
public class MalMyCheckDataService extends MalDefaultService {

    public MalMyCheckDataService() {
        super("pur_thirddata", null);
    }
}
