/*
 * Assorted static helpers: lenient conversion to numbers, new data objects with default values, an
 * exception thrown for a failed operation result, and QFilters built from list filter specs.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 通用工具类
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 转为数值：空值、空串或不是数字时为 0
     *
     * @param value 数值、文本或空值
     */
    public static BigDecimal getBigDecimalPro(Object value) {
        // A BigDecimal is returned as it is, with its scale untouched.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // The text is trimmed first, so " 12.5 " gives 12.5 and "  " gives 0; "abc" falls to the
        // catch below and also gives 0.
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 新建实体的数据对象，字段取默认值
     */
    public static DynamicObject createDefaultDyn(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 校验操作结果，失败时抛出业务异常
     */
    public static void check(OperationResult result) {
        // A null result counts as a failure; the thrown message is generic and does not include
        // the result's own errors.
        if (result == null || !result.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("操作失败。", "CommonUtil_0", "scm-common"));
        }
    }

    /**
     * 由列表过滤参数（字段 → {"cp": 比较符，缺省为 =, "value": 值}）生成过滤条件
     */
    public static Collection<QFilter> getQueryListFilter(Map<String, Map<String, Object>> filterMap) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> filter : filterMap.entrySet()) {
            // A missing cp gives "=". For {"cp":">","value":5} under the key qty this adds qty >
            // 5, with one filter per key.
            Object cp = filter.getValue().get("cp");
            filters.add(new QFilter(filter.getKey(), cp == null ? "=" : cp.toString(), filter.getValue().get("value")));
        }
        return filters;
    }
}
