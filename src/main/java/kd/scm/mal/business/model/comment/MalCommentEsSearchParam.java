/*
 * Wraps the comment search's EsSearchParam; it starts as a new instance and the setter turns null
 * into a fresh one, so the getter never returns null.
 */
package kd.scm.mal.business.model.comment;

import kd.scm.common.es.storage.EsSearchParam;

/**
 * 商品评价搜索参数：过滤条件、排序、分页（见 {@link EsSearchParam}）
 */
public class MalCommentEsSearchParam {

    private EsSearchParam esSearchParam = new EsSearchParam();

    public EsSearchParam getEsSearchParam() {
        return esSearchParam;
    }

    public void setEsSearchParam(EsSearchParam esSearchParam) {
        this.esSearchParam = esSearchParam == null ? new EsSearchParam() : esSearchParam;
    }
}
