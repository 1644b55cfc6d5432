/*
 * Helpers around mall orders: reading mall system parameters (currency, mall version, business
 * flow) and running two JD flows. autoRrecive finds JD orders whose logistics state allows receipt
 * and maps them to purchase order entries. It then loads those purchase orders and hands them to
 * the auto-receive service chosen by the ERP connection. jdconfirmrecevie calls the JD
 * confirm-receipt API for each mall order and joins the replies into one text. Other helpers check
 * the page cache for uploads in progress and find the supplier of a platform's goods.
 */
package kd.scm.common.util;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdOrderApiUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.common.ecmessage.msg.util.EcMessageUtil;
import kd.scm.mal.common.service.EcOrderAutoReceiveFactory;
import kd.scm.mal.common.service.impl.EcOrderAutoReceiceProxy;

/**
 * 商城订单工具类
 */
public class MalOrderUtil {

    /** 商城系统参数 */
    public static final String MAL_SYSPARAM = "mal_sysparam";

    /** 可收货的京东物流状态：妥投、已确认收货 */
    private static final String[] JD_RECEIVABLE_STATES = {"1", "3"};

    private MalOrderUtil() {
    }

    /**
     * 商城默认币别（商城系统参数 currency），未设置时为空串
     */
    public static String getDefaultCurrency() {
        DynamicObject param = QueryServiceHelper.queryOne(MAL_SYSPARAM, "currency", null);
        // A currency id of 0 means no basedata was chosen, so the empty string is returned instead
        // of "0".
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
        // A plain text search of the cached JSON, which matches only when the status is written
        // exactly as "status":"uploading" with no spaces. No cache entry means nothing is
        // uploading.
        return urls != null && urls.contains("\"status\":\"uploading\"");
    }

    /**
     * 商城下单后的业务流程（商城参数 bizflow，见 MalBizflowParamEnum），没有设置时为 null
     */
    public static String getBizFlowParam() {
        DynamicObject param = QueryServiceHelper.queryOne(MAL_SYSPARAM, "bizflow", null);
        return param == null ? null : param.getString("bizflow");
    }

    /**
     * 自动收货：京东物流状态为妥投或已确认收货的京东订单（jdstate 1、3），为其对应的采购订单分录生成收货单；
     * 已生成收货单的分录不再收货
     */
    public static void autoRrecive() {
        // The entity holding JD orders, as resolved by getPlatformId for the JD platform code.
        String jdOrderEntity = MalNewOrderUtils.getPlatformId(EcPlatformEnum.ECPLATFORM_JD.getVal());
        Set<String> jdOrderIds = new HashSet<>();
        for (DynamicObject jdOrder : QueryServiceHelper.query(jdOrderEntity, "id",
                new QFilter("jdstate", "in", JD_RECEIVABLE_STATES).toArray())) {
            jdOrderIds.add(jdOrder.getString("id"));
        }
        // Purchase order entry ids linked to the selected JD orders. When there are none, no
        // purchase order is loaded.
        Set<String> entryIds = EcMessageUtil.getPurEntryIdsByEcOrderNo(jdOrderIds, jdOrderEntity, "id", "id");
        if (entryIds.isEmpty()) {
            return;
        }
        // Only the header and materialentry fields listed here are loaded. They are passed on
        // together with entryIds, which limits the entries handed to the receive service.
        DynamicObject[] purOrders = BusinessDataServiceHelper.load("pur_order",
                "id,billno,billstatus,materialentry.id,materialentry.goods,materialentry.qty,materialentry.jdorder",
                new QFilter("materialentry.id", "in", entryIds).toArray());
        new EcOrderAutoReceiceProxy(EcOrderAutoReceiveFactory.getEcOrderAutoReceiveServiceByConnectErp())
                .autoReceive(purOrders, entryIds);
    }

    /**
     * 电商平台的供应商：商城中该平台商品（pbd_goods 来源为该平台）的供应商 ID，没有时为 0
     *
     * @param platform 电商平台编码（EcPlatformEnum）
     */
    public static Object getEcSupplierId(String platform) {
        for (DynamicObject goods : QueryServiceHelper.query("pbd_goods", "supplier",
                new QFilter("source", "=", platform).and("supplier", "is not null", null).toArray(), "id")) {
            if (goods.getLong("supplier") != 0L) {
                return goods.getLong("supplier");
            }
        }
        // The result is a Long either way; it is 0 when no goods of the platform has a supplier.
        return 0L;
    }

    /**
     * 京东确认收货：所选商城订单的京东订单（商城订单 jdorderid）向京东确认收货，京东订单的物流状态随之更新
     *
     * @param pks 商城订单 ID
     * @return 各商城订单的确认结果，每单一行；没有京东订单时为空串
     */
    public static String jdconfirmrecevie(Object[] pks) {
        StringBuilder detail = new StringBuilder();
        if (pks == null || pks.length == 0) {
            // A null or empty pks gives the empty string without any query.
            return detail.toString();
        }
        for (DynamicObject malOrder : QueryServiceHelper.query("mal_order", "billno,jdorderid",
                new QFilter("id", "in", pks).toArray(), "billno")) {
            String jdOrderId = malOrder.getString("jdorderid");
            // Mall orders without a JD order id add no line.
            if (jdOrderId == null || jdOrderId.trim().isEmpty()) {
                continue;
            }
            // The id is sent trimmed, and the reply's resultMessage is what the line shows.
            JSONObject response = JSON.parseObject(JdOrderApiUtil.confirmReceived(jdOrderId.trim()));
            // A newline is added only between lines, never before the first or after the last.
            if (detail.length() > 0) {
                detail.append('\n');
            }
            detail.append(String.format(ResManager.loadKDString("商城订单%1$s：%2$s", "MalOrderUtil_0", "scm-common"),
                    malOrder.getString("billno"), response.getString("resultMessage")));
        }
        return detail.toString();
    }
}
