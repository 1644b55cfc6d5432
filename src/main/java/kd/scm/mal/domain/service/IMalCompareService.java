package kd.scm.mal.domain.service;

import java.util.List;
import java.util.Set;

import kd.scm.mal.domain.model.compare.MalCompareRecord;

/**
 * 商品比价服务
 */
public interface IMalCompareService {

    /**
     * 当前用户的比价商品
     */
    List<MalCompareRecord> queryCurrentUserCompareRecords();

    /**
     * 商品加入用户的比价，返回其比价商品数；超过上限时抛出业务异常
     */
    int addCompareRecord(Long goodsId, long userId, int type);

    /**
     * 商品批量加入用户的比价（如一键比价、以搜索结果替换比价商品），已在比价中的不重复加入；批量加入不受单个加入的数量上限限制
     */
    void addCompareRecords(Set<Long> goodsIds, long userId, int type);

    /**
     * 移出用户的比价商品，goodsIds 为 null 时全部移出
     */
    void deleteCompareRecords(Set<Long> goodsIds, long userId);
}
