/*
 * Opens a dynamic form, a bill or a bill list from the given view. Each public method prepares its
 * own kind of show parameter and hands it to the shared show step. That step sets the form id, the
 * show type, any custom parameters and any close callback, then asks the view to show the form.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打开表单工具类
 */
public class OpenFormUtil {

    private OpenFormUtil() {
    }

    /**
     * 打开动态表单
     *
     * @param view 当前视图
     * @param formId 表单标识
     * @param showType 打开方式
     * @param params 自定义参数，可为空
     * @param closeCallBack 关闭回调，可为空
     */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        show(view, new FormShowParameter(), formId, showType, params, closeCallBack);
    }

    /**
     * 打开单据
     *
     * @param pkId 单据主键
     * @param status 打开状态
     */
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status,
            ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(pkId);
        // The status is converted by constant name, so every BillOperationStatus passed in must
        // have an OperationStatus constant of the same name, or valueOf throws
        // IllegalArgumentException.
        showParameter.setStatus(OperationStatus.valueOf(status.name()));
        show(view, showParameter, formId, showType, params, closeCallBack);
    }

    /**
     * 打开单据列表
     *
     * @param filter 列表过滤条件
     */
    public static void openListPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(formId);
        showParameter.getListFilterParameter().getQFilters().add(filter);
        // The form id handed on is the one the list parameter already carries, so show leaves it
        // unchanged. The bill form id set above, not formId, decides which bill's list is shown.
        show(view, showParameter, showParameter.getFormId(), showType, params, closeCallBack);
    }

    private static void show(IFormView view, FormShowParameter showParameter, String formId, ShowType showType,
            Map<String, Object> params, CloseCallBack closeCallBack) {
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(showType);
        // Null params or a null callback are skipped, leaving the parameter's own defaults in
        // place. Given params are added on top of any custom params already present.
        if (params != null) {
            showParameter.getCustomParams().putAll(params);
        }
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(showParameter);
    }
}
