/*
 * Mutable holder for the goods that recommendations are based on; it has no logic of its own.
 */
package kd.scm.mal.domain.model.recommend;

import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 推荐规则：按哪个商品推荐（推荐与它同来源、同分类的其他商品）
 */
public class RecommendRule {

    private MalGoods malGoods;

    public MalGoods getMalGoods() {
        return malGoods;
    }

    public void setMalGoods(MalGoods malGoods) {
        this.malGoods = malGoods;
    }
}
