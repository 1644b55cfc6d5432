/*
 * Lists self-operated mall goods newest first. It searches eligible goods ids in descending id
 * order and cuts the list to the requested count. loadGoods then converts those ids to GoodsInfo
 * and fills in their sales.
 */
package kd.scm.mal.common.service.impl;

import java.util.List;

import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.mal.common.util.MalNewSearchUtils;
import kd.scm.mal.common.util.MalSearchUtils;
import kd.scm.mal.domain.model.goods.MalGoodsConverter;
import kd.scm.mal.domain.model.goods.MalGoodsSelectStrategyParam;
import kd.scm.mal.domain.service.MalGoodsSelectService;

/**
 * 新品策略：最近新增的上架商品在前
 */
public class SelectByNewStrategy implements MalGoodsSelectService {

    /**
     * 自营商城的新品
     *
     * @param count 数量，-1 不限
     */
    public List<GoodsInfo> loadGoods(int count, String searchText) {
        return MalNewSearchUtils.getSales(MalGoodsConverter.convert2GoodsInfoByGoodsIds(loadMalGoods(new MalGoodsSelectStrategyParam(
                MalSearchUtils.SELF, count, searchText, null, null))));
    }

    @Override
    public List<Long> loadMalGoods(MalGoodsSelectStrategyParam param) {
        List<Long> goodsIds = MalSearchUtils.searchGoodsIds(param, "id desc");
        // A negative count returns every id; otherwise, for example, count 5 with 3 hits returns 3
        // ids, and count 0 returns an empty list.
        return param.getCount() < 0 ? goodsIds : goodsIds.subList(0, Math.min(param.getCount(), goodsIds.size()));
    }
}
