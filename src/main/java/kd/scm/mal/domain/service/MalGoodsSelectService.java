package kd.scm.mal.domain.service;

import java.util.List;

import kd.scm.mal.domain.model.goods.MalGoodsSelectStrategyParam;

/**
 * 按策略选商品
 */
public interface MalGoodsSelectService {

    /**
     * 按策略选出的商品 ID
     */
    List<Long> loadMalGoods(MalGoodsSelectStrategyParam param);
}
