package kd.scm.mal.business.search.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;

/**
 * 商城搜索服务：默认的在商城商品中搜索，按电商平台取的在该平台的商品目录中搜索（外部搜索）
 */
public interface MalSearchService {

    /**
     * 搜索
     *
     * @param param 搜索参数
     * @param formData 搜索页面的数据包：结果按它的类型填好一份副本（表头同它，分录 search_entryentity 为本页结果）；可为 null
     * @return 搜索结果
     */
    MalSearchResult search(MalSearchParam param, DynamicObject formData);
}
