package kd.scm.mal.domain.service;

import java.math.BigDecimal;

import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 阶梯价区间服务
 */
public interface MalLadderPriceRangeService {

    /**
     * 商品阶梯价区间的展示内容（html）：各数量区间及其含税单价，数量所在的区间突出显示
     *
     * @param malGoods 商品（按其采购组织取阶梯价）
     * @param qty 数量
     * @param unitName 计量单位名称
     * @param currencySign 币别符号
     * @return html，商品没有阶梯价时为空串
     */
    String getLadderPriceContent(MalGoods malGoods, BigDecimal qty, String unitName, String currencySign);
}
