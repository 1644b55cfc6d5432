/*
 * Both lists are final, start empty and are filled through their getters. errorInfos holds the
 * messages, and invalidProdNumberList holds one code per rejected item.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 下单前商品校验的结果：不能下单的原因
 */
public class MalPlaceOrderValidateResult {

    private final List<String> errorInfos = new ArrayList<>();
    /** 不能下单的商品编码（不存在的商品为其 ID），每个商品一项 */
    private final List<String> invalidProdNumberList = new ArrayList<>();

    public List<String> getErrorInfos() {
        return errorInfos;
    }

    public List<String> getInvalidProdNumberList() {
        return invalidProdNumberList;
    }
}
