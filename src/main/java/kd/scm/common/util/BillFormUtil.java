package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 表单打开参数工具类
 */
public class BillFormUtil {

    private BillFormUtil() {
    }

    /**
     * 组装打开动态表单的参数
     */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        return fill(new FormShowParameter(), formId, showType, customParams, closeCallBack);
    }

    /**
     * 组装打开单据的参数
     */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
            Object pkId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter showParameter = fill(new BillShowParameter(), formId, showType, customParams, closeCallBack);
        showParameter.setStatus(status);
        showParameter.setPkId(pkId);
        return showParameter;
    }

    /**
     * 列表的过滤参数：取值为 {"cp": 比较符, "value": 值} 的自定义参数（对象或其 JSON 文本），按字段名
     */
    public static Map<String, Map<String, Object>> getCustomParamsForList(Map<String, Object> customParams) {
        Map<String, Map<String, Object>> filterMap = new LinkedHashMap<>();
        for (Map.Entry<String, Object> param : customParams.entrySet()) {
            Object value = param.getValue();
            if (value instanceof String && ((String) value).startsWith("{")) {
                value = JSON.parseObject((String) value);
            }
            if (value instanceof Map && ((Map<?, ?>) value).containsKey("value")) {
                filterMap.put(param.getKey(), (Map<String, Object>) value);
            }
        }
        return filterMap;
    }

    private static <T extends FormShowParameter> T fill(T showParameter, String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }
}
