/*
 * Holds one page of search results together with the total hit count and the filter bars. The two
 * list setters turn null into an empty list but otherwise keep the caller's list itself rather
 * than a copy. The page data-package copy may stay null.
 */
package kd.scm.mal.domain.model.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商城搜索结果：命中总数、筛选栏、本页结果（按搜索页面的数据包填好的副本，及逐条的结果数据）
 */
public class MalSearchResult {

    /** 命中的商品总数 */
    private long totals;
    /** 筛选栏 */
    private List<MalFilterBar> malFilterBars = new ArrayList<>();
    /** 搜索页面数据包的副本：表头同页面，分录 search_entryentity 为本页结果；没有传入页面数据包时为 null */
    private DynamicObject malNewSearchDyn;
    /** 本页结果数据，每条一个 Map（goodsid、number、name、source、price、taxprice 等） */
    private List<Map<String, Object>> resultData = new ArrayList<>();

    public long getTotals() {
        return totals;
    }

    public void setTotals(long totals) {
        this.totals = totals;
    }

    public List<MalFilterBar> getMalFilterBars() {
        return malFilterBars;
    }

    public void setMalFilterBars(List<MalFilterBar> malFilterBars) {
        this.malFilterBars = malFilterBars == null ? new ArrayList<>() : malFilterBars;
    }

    public DynamicObject getMalNewSearchDyn() {
        return malNewSearchDyn;
    }

    public void setMalNewSearchDyn(DynamicObject malNewSearchDyn) {
        this.malNewSearchDyn = malNewSearchDyn;
    }

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public void setResultData(List<Map<String, Object>> resultData) {
        // The given list is kept as is, so later changes the caller makes to it show up in this
        // result.
        this.resultData = resultData == null ? new ArrayList<>() : resultData;
    }
}
