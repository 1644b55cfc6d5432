package kd.scm.mal.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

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
}
