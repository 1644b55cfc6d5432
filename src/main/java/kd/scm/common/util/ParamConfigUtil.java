/*
 * Reads a switch from scm_paramconfig by its number, querying on every call.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置工具类：参数配置（scm_paramconfig）按编码取值
 */
public class ParamConfigUtil {

    private ParamConfigUtil() {
    }

    /**
     * 布尔型参数配置，值为 true 或 1 时为真，未配置为假
     */
    public static boolean getCacheBooleanParamConfig(String number) {
        DynamicObject config = QueryServiceHelper.queryOne("scm_paramconfig", "value",
                new QFilter("number", "=", number).toArray());
        // "TRUE" and "True" also count as true, as does "1". Any other text, such as "yes" or "0",
        // is false.
        return config != null && ("true".equalsIgnoreCase(config.getString("value")) || "1".equals(config.getString("value")));
    }
}
