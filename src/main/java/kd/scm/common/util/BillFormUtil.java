package kd.scm.common.util;

import java.util.Map;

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
