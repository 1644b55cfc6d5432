package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数工具类
 */
public class ParamUtil {

    /** 商城应用 ID */
    public static final String MAL_APPID = "UUPIH+47DAK";

    private ParamUtil() {
    }

    /**
     * 应用的系统控制参数：商城应用的参数取商城系统参数中与参数名同名的字段
     *
     * @param appId 应用 ID
     * @param key 参数名
     * @return 参数值的文本（布尔型为 "true"/"false"，基础资料为其 ID），其他应用或未设置参数时为 null
     */
    public static String getSysCtrlParam(String appId, String key) {
        if (!MAL_APPID.equals(appId)) {
            return null;
        }
        DynamicObject param = QueryServiceHelper.queryOne(MalOrderUtil.MAL_SYSPARAM, key, null);
        if (param == null || param.get(key) == null) {
            return null;
        }
        return param.getString(key);
    }

    /**
     * 商城应用的布尔型系统控制参数，见 {@link #getSysCtrlParam(String, String)}
     *
     * @param key 参数名
     * @return 参数值为 true 时为真，未设置时为假
     */
    public static Boolean getBooleanParam(String key) {
        return Boolean.valueOf(getSysCtrlParam(MAL_APPID, key));
    }
}
