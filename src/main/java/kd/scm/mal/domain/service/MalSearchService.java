/*
 * Finds recommended goods by building a goods query from a search parameter and converting the
 * matching ids into goods info.
 */
package kd.scm.mal.domain.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.mal.common.util.MalNewSearchUtils;
import kd.scm.mal.domain.model.goods.MalGoodsConverter;
import kd.scm.mal.domain.model.recommend.SearchParam;

/**
 * 商城搜索服务
 */
public class MalSearchService {

    /**
     * 推荐商品：与当前商品同来源、同分类的上架商品（给出名称时名称包含它）
     */
    public List<GoodsInfo> searchGoods(SearchParam searchParam) {
        // Starts from a keyword filter on the product name, then adds source and category
        // conditions only when they are set.
        QFilter filter = MalNewSearchUtils.keywordFilter(searchParam.getProductName(), null);
        if (searchParam.getSource() != null) {
            filter.and("source", "=", searchParam.getSource());
        }
        if (searchParam.getCategoryNumber() != null) {
            filter.and("category.number", "=", searchParam.getCategoryNumber());
        }
        // Ids come back ordered by goods number before conversion.
        return MalGoodsConverter.convert2GoodsInfoByGoodsIds(MalNewSearchUtils.searchGoodsIds(filter, "number"));
    }
}
