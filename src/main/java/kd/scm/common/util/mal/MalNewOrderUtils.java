/*
 * Small lookups for mall orders. One checks whether a business type is goods-based, read from
 * bd_biztype's isgoods flag. The other gives the e-commerce order entity that holds a platform's
 * orders.
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 商城订单工具类
 */
public class MalNewOrderUtils {

    /** 京东（含京东慧采）电商订单：number 京东订单号、jdorderid 京东父订单号、jdstate 物流状态、jdchildorderstatus 订单状态 */
    private static final String JD_ORDER = "jd_order";

    /** 其他电商平台的电商订单（按 platform 区分）：orderid 订单号、porderid 父订单号、state/orderstate/suborderstate 状态 */
    private static final String EC_ORDER = "ec_order";

    private MalNewOrderUtils() {
    }

    /**
     * 是否物料类（商品）业务类型：行须按商品采购，不必录物料
     */
    public static boolean checkIsGoodsBizType(DynamicObject bizType) {
        // A null business type counts as not goods-based.
        return bizType != null && bizType.getBoolean("isgoods");
    }

    /**
     * 按业务类型 ID 判断是否商品业务类型，见 {@link #checkIsGoodsBizType(DynamicObject)}；业务类型不存在时为否
     */
    public static boolean checkIsGoodsBizTypeId(long bizTypeId) {
        DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "id,isgoods",
                new QFilter("id", "=", bizTypeId).toArray());
        // When no bd_biztype row has this id, queryOne gives null, and checkIsGoodsBizType turns
        // that into false.
        return checkIsGoodsBizType(bizType);
    }

    /**
     * 电商平台的电商订单实体：京东、京东慧采为 jd_order，其他电商平台为 ec_order；自营或未知平台为 null
     *
     * @param platform 电商平台编码（EcPlatformEnum）
     */
    public static String getPlatformId(String platform) {
        EcPlatformEnum ecPlatform = EcPlatformEnum.fromVal(platform);
        // The JD and JD Pro codes map to jd_order, every other known platform to ec_order, and
        // self-run or unknown codes to null. Callers must therefore check for null before querying
        // the entity.
        if (ecPlatform == null || ecPlatform == EcPlatformEnum.ECPLATFORM_SELF) {
            return null;
        }
        if (ecPlatform == EcPlatformEnum.ECPLATFORM_JD || ecPlatform == EcPlatformEnum.ECPLATFORM_JDPRO) {
            return JD_ORDER;
        }
        return EC_ORDER;
    }
}
