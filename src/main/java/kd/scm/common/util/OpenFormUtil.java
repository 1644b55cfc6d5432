package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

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
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            showParameter.getCustomParams().putAll(params);
        }
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(showParameter);
    }
}
