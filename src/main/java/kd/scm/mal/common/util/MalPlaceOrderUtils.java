package kd.scm.mal.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        if (material != null && material.getDynamicObjectCollection("serviceattribute") != null) {
            for (DynamicObject serviceAttr : material.getDynamicObjectCollection("serviceattribute")) {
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
        if (purType == null || purType.getLong("linetype.id") == 0L) {
            return null;
        }
        DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(purType.getLong("linetype.id"), "bd_linetype");
        if (lineType == null || lineType.getDynamicObject("serviceattribute") == null) {
            return null;
        }
        return new QFilter("serviceattribute.fbasedataid_id", "=", lineType.getDynamicObject("serviceattribute").getPkValue());
    }
}
