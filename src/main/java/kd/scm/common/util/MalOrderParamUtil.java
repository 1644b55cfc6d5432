/*
 * Reads mall order switches from the mall system parameters, querying on every call. A missing
 * parameter record counts as false.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城下单参数工具类
 */
public class MalOrderParamUtil {

    private MalOrderParamUtil() {
    }

    /**
     * 自营商品是否不限库存（商城系统参数 selfinventoryunlimited）
     */
    public static boolean isSelfInventoryUnlimited() {
        DynamicObject param = QueryServiceHelper.queryOne(MalOrderUtil.MAL_SYSPARAM, "selfinventoryunlimited", null);
        return param != null && param.getBoolean("selfinventoryunlimited");
    }

    /**
     * 是否默认使用新版商城，见 {@link MalOrderUtil#getDefaultMalVersion()}
     */
    public static boolean getDefaultMalVersion() {
        // Delegates, so both classes give the same answer from malversion.
        return MalOrderUtil.getDefaultMalVersion();
    }
}
