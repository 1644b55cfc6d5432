/*
 * Turns a list of recommendation rules into search parameters taken from the goods of the first
 * usable rule. If there is none, it returns a parameter with nothing set.
 */
package kd.scm.mal.domain.service;

import java.util.List;

import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.recommend.RecommendRule;
import kd.scm.mal.domain.model.recommend.SearchParam;

/**
 * 推荐规则转换：推荐规则转为“为您推荐”页面的搜索参数
 */
public class MalConverRuleService {

    /**
     * 推荐规则转为搜索参数：按第一条有商品的规则，推荐与该商品同来源、同分类、名称相近的其他商品（搜索参数带该商品 ID 以排除它）
     *
     * @param rules 推荐规则
     * @return 搜索参数；没有规则时各项为空
     */
    public SearchParam converRuleToSearchParam(List<RecommendRule> rules) {
        SearchParam searchParam = new SearchParam();
        if (rules == null) {
            return searchParam;
        }
        // Null rules and rules without goods are skipped. Once one rule fills the parameter, it
        // returns at once, so later rules are ignored.
        for (RecommendRule rule : rules) {
            MalGoods malGoods = rule == null ? null : rule.getMalGoods();
            if (malGoods != null) {
                searchParam.setProductId(malGoods.getProductId());
                searchParam.setSource(malGoods.getPlatform());
                searchParam.setCategoryNumber(malGoods.getCategoryNumber());
                searchParam.setProductName(malGoods.getProductName());
                return searchParam;
            }
        }
        return searchParam;
    }
}
