package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 下单前商品校验的结果：不能下单的原因
 */
public class MalPlaceOrderValidateResult {

    private final List<String> errorInfos = new ArrayList<>();

    public List<String> getErrorInfos() {
        return errorInfos;
    }
}
