/*
 * Order-placing helpers. They read a material's service attributes, turn a purchase type's line
 * type into a material filter, load an e-commerce order for a platform, and map Suning order SKUs
 * to a factory-shipped flag. Loads by id go through the business data cache. The Suning check
 * queries the platform's order entity by parent order number.
 */
package kd.scm.mal.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 下单工具类
 */
public class MalPlaceOrderUtils {

    private MalPlaceOrderUtils() {
    }

    /**
     * 物料的服务属性，物料为空时为空
     */
    public static Set<Long> getServiceAttrIdSetByMaterial(DynamicObject material) {
        Set<Long> serviceAttrIds = new HashSet<>();
        // A null material or a null collection gives an empty set, never null.
        if (material != null && material.getDynamicObjectCollection("serviceattribute") != null) {
            for (DynamicObject serviceAttr : material.getDynamicObjectCollection("serviceattribute")) {
                // Collects the base-data id of each multi-select row; repeated ids collapse in the
                // set.
                serviceAttrIds.add(serviceAttr.getLong("fbasedataid_id"));
            }
        }
        return serviceAttrIds;
    }

    /**
     * 采购类型对应的物料过滤条件：物料的服务属性包含采购类型的行类型的服务属性
     *
     * @param purType 采购类型（pbd_mallextdata）
     * @return 过滤条件，采购类型或其行类型没有服务属性时为 null
     */
    public static QFilter getMaterialFiltersByPurtype(DynamicObject purType) {
        // A line type id of 0 means no line type is set, so no filter is returned.
        if (purType == null || purType.getLong("linetype.id") == 0L) {
            return null;
        }
        // A line type that cannot be loaded, or one without a service attribute, gives null.
        DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(purType.getLong("linetype.id"), "bd_linetype");
        if (lineType == null || lineType.getDynamicObject("serviceattribute") == null) {
            return null;
        }
        return new QFilter("serviceattribute.fbasedataid_id", "=", lineType.getDynamicObject("serviceattribute").getPkValue());
    }

    /**
     * 电商订单：京东、京东慧采为 jd_order，其他电商平台为 ec_order（见 {@link MalNewOrderUtils#getPlatformId(String)}）
     *
     * @param ecOrderPk 电商订单 ID
     * @param platform  电商平台编码（EcPlatformEnum）
     * @return 电商订单，自营、ID 为空或订单不存在时为 null
     */
    public static DynamicObject getOrderDyn(String ecOrderPk, String platform) {
        String entity = MalNewOrderUtils.getPlatformId(platform);
        // Returns null before any load when getPlatformId gives no entity, or when the id is blank
        // or not numeric.
        if (entity == null || StringUtils.isBlank(ecOrderPk) || !StringUtils.isNumeric(ecOrderPk.trim())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(ecOrderPk.trim()), entity);
    }

    /**
     * 苏宁订单的商品是否为厂送商品（由厂家直接配送）：苏宁电商订单（ec_order）分录的 facproduct
     *
     * @param ecPOrderId 苏宁父订单号（porderid）
     * @return 商品编号（SKU）→ 是否厂送商品；订单号为空或没有该订单时为空
     */
    public static Map<String, Boolean> judgeFacProductByOrder(String ecPOrderId) {
        Map<String, Boolean> result = new HashMap<>();
        if (StringUtils.isBlank(ecPOrderId)) {
            return result;
        }
        // Filters on both the platform and the trimmed parent order number, so orders from other
        // platforms with the same number are left out.
        QFilter filter = new QFilter("platform", "=", EcPlatformEnum.ECPLATFORM_SUNING.getVal()).and("porderid", "=", ecPOrderId.trim());
        for (DynamicObject row : QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(EcPlatformEnum.ECPLATFORM_SUNING.getVal()),
                "entryentity.goods.number sku,entryentity.facproduct facproduct", filter.toArray())) {
            // Entries without a goods number are skipped; for a repeated SKU, the flag of the last
            // row read wins.
            if (StringUtils.isNotBlank(row.getString("sku"))) {
                result.put(row.getString("sku"), row.getBoolean("facproduct"));
            }
        }
        return result;
    }
}
