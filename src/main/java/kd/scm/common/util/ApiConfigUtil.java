/*
 * Reads on/off switches from the scm_paramconfig table by their number, running one query for each
 * call.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 接口配置工具类
 */
public class ApiConfigUtil {

    private ApiConfigUtil() {
    }

    /**
     * 是否配置了重庆供应链接口（scm_paramconfig 的 cqscm 为 true）
     */
    public static boolean hasCQScmConfig() {
        DynamicObject config = QueryServiceHelper.queryOne("scm_paramconfig", "value", new QFilter("number", "=", "cqscm").toArray());
        // A missing row counts as off, as does any value other than "true" in any letter case.
        return config != null && Boolean.parseBoolean(config.getString("value"));
    }

    /**
     * 是否配置了 EAS 接口（scm_paramconfig 的 eas 为 true）
     */
    public static boolean hasEASConfig() {
        DynamicObject config = QueryServiceHelper.queryOne("scm_paramconfig", "value", new QFilter("number", "=", "eas").toArray());
        return config != null && Boolean.parseBoolean(config.getString("value"));
    }
}
