/*
 * Builds show parameters for dynamic forms and bills through one shared fill step. It also turns
 * custom parameters into list filter specs and fetches the single bill selected in a list.
 */
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        // The shared fill sets the form id, show type, custom parameters and close callback; the
        // status and primary key apply only to bills and are added afterwards.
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
        // The map must not be null, since it is iterated directly; the result keeps the input's
        // iteration order.
        for (Map.Entry<String, Object> param : customParams.entrySet()) {
            Object value = param.getValue();
            // Text starting with "{" is parsed as JSON first, so a JSON string and the equivalent
            // map are treated alike; malformed text makes the parse throw.
            if (value instanceof String && ((String) value).startsWith("{")) {
                value = JSON.parseObject((String) value);
            }
            // Only maps that hold a "value" key become filters; plain values such as "abc" or 5
            // are dropped.
            if (value instanceof Map && ((Map<?, ?>) value).containsKey("value")) {
                filterMap.put(param.getKey(), (Map<String, Object>) value);
            }
        }
        return filterMap;
    }

    /**
     * 列表选中的唯一单据（含所列分录），未选或多选时提示并返回空
     */
    public static DynamicObject getSelectData(IFormView view, String entity, List<String> entryKeys) {
        // The cast requires the view to be a list view; the primary keys of the selected rows
        // decide the outcome.
        Object[] pks = ((IListView) view).getSelectedRows().getPrimaryKeyValues();
        // Both no selection and two or more selections show the tip and return null.
        if (pks.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "BillFormUtil_0", "scm-common", new Object[0]));
            return null;
        }
        // Loads the bill by its primary key.
        return BusinessDataServiceHelper.loadSingle(pks[0], entity);
    }

    private static <T extends FormShowParameter> T fill(T showParameter, String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(showType);
        // Null maps and callbacks are skipped, which keeps the parameter's own defaults; custom
        // parameters are added to any that are already present.
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }
}
