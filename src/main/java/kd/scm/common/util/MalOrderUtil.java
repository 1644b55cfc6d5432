package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城订单工具类
 */
public class MalOrderUtil {

    /** 商城系统参数 */
    public static final String MAL_SYSPARAM = "mal_sysparam";

    private MalOrderUtil() {
    }

    /**
     * 商城默认币别（商城系统参数 currency），未设置时为空串
     */
    public static String getDefaultCurrency() {
        DynamicObject param = QueryServiceHelper.queryOne(MAL_SYSPARAM, "currency", null);
        return param == null || param.getLong("currency") == 0L ? "" : param.getString("currency");
    }

    /**
     * 是否默认使用新版商城（商城系统参数 malversion）
     */
    public static boolean getDefaultMalVersion() {
        DynamicObject param = QueryServiceHelper.queryOne(MAL_SYSPARAM, "malversion", null);
        return param != null && param.getBoolean("malversion");
    }

    /**
     * 附件面板是否还有正在上传的文件（页面缓存 tempuploadurl 中状态为 uploading 的）
     */
    public static boolean hasAttachmentUploading(IFormView view) {
        String urls = view.getPageCache().get("tempuploadurl");
        return urls != null && urls.contains("\"status\":\"uploading\"");
    }

    /**
     * 商城下单后的业务流程（商城参数 bizflow，见 MalBizflowParamEnum），没有设置时为 null
     */
    public static String getBizFlowParam() {
        DynamicObject param = QueryServiceHelper.queryOne(MAL_SYSPARAM, "bizflow", null);
        return param == null ? null : param.getString("bizflow");
    }
}
