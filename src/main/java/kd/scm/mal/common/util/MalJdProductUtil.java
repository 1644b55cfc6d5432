package kd.scm.mal.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.ecapi.entity.GoodsInfo;

/**
 * 京东商品工具类
 */
public class MalJdProductUtil {

    private MalJdProductUtil() {
    }

    /**
     * 商品详情（旧版）的京东商品信息：页面传来的商品信息 JSON
     */
    public static GoodsInfo getJdProdInfo4Detail(String productJson) {
        return SerializationUtils.fromJsonString(productJson, GoodsInfo.class);
    }
}
