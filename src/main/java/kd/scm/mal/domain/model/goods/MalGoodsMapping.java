/*
 * Creates or refreshes the row in pmm_prodmatmapping that links one goods id to one material id,
 * and returns that row's primary key. An existing pair is loaded in full, and only its modifier
 * and modify time change. A new row takes its platform and category from the goods record and also
 * gets creator, creation time and bill date. In both cases the row is saved before the method
 * returns.
 */
package kd.scm.mal.domain.model.goods;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商品物料对应关系（pmm_prodmatmapping）
 */
public class MalGoodsMapping {

    /** 商品物料对应关系 */
    public static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";

    /**
     * Only the static method is used; the private constructor stops instances.
     */
    private MalGoodsMapping() {
    }

    /**
     * 建立商品与物料的对应关系：已有则更新其修改时间（成为该物料最新的对应关系），没有则新建
     *
     * @param goodsId 商品 ID
     * @param materialId 物料 ID
     * @return 对应关系 ID
     */
    public static Object mapping(Long goodsId, Long materialId) {
        // Only the id is read here to test whether the pair exists; the full row is loaded below
        // so that it can be saved back.
        DynamicObject mappingRow = QueryServiceHelper.queryOne(PMM_PRODMATMAPPING, "id",
                new QFilter("goods", "=", goodsId).and("material", "=", materialId).toArray());
        // One timestamp is used for every date set in this call, so a new row has equal create,
        // bill and modify times.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject mapping;
        if (mappingRow != null) {
            mapping = BusinessDataServiceHelper.loadSingle(mappingRow.getLong("id"), PMM_PRODMATMAPPING);
        } else {
            // If the goods id has no pbd_goods row, the mapping is still created, just without
            // platform and category.
            DynamicObject goods = QueryServiceHelper.queryOne("pbd_goods", "source,category",
                    new QFilter("id", "=", goodsId).toArray());
            mapping = BusinessDataServiceHelper.newDynamicObject(PMM_PRODMATMAPPING);
            mapping.set("goods", goodsId);
            mapping.set("material", materialId);
            if (goods != null) {
                mapping.set("platform", goods.getString("source"));
                mapping.set("category", goods.get("category"));
            }
            mapping.set("creator", userId);
            mapping.set("createtime", now);
            mapping.set("billdate", now);
        }
        // These run on both branches, so every call records the current user and time even when
        // nothing else changes.
        mapping.set("modifier", userId);
        mapping.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        return mapping.getPkValue();
    }
}
