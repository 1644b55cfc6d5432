package kd.scm.mal.business.shopcenter;

import java.util.List;
import java.util.Map;

/**
 * 新版商城个人中心的菜单服务：菜单打开的业务单据、页签及各页签的参数
 */
public interface INewShopCenterService {

    /**
     * 页签打开业务单据时的参数
     *
     * @param tabKey 页签标识
     * @return 自定义参数；列表的过滤条件放在 qf（QFilter）
     */
    Map<String, Object> getBillParams(String tabKey);

    /**
     * @return 打开的业务单据标识
     */
    String getFormId();

    /**
     * @return 当前用户在当前组织是否有该业务单据的查看权限
     */
    boolean checkPermission();

    /**
     * @return 打开方式：1 列表，2 动态表单，3 报表
     */
    String getFormType();

    /**
     * @return 页签：id、name、type（1 为默认打开的页签）
     */
    List<Map<String, Object>> getTabData();
}
