package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;

/**
 * 单据表单打开参数工具类
 */
public class BillFormUtil {

    private BillFormUtil() {
    }

    /**
     * 组装打开单据的参数
     */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
            Object pkId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setStatus(status);
        showParameter.setPkId(pkId);
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }
}
