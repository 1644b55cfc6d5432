/*
 * Stores each user's goods comparison list as rows of mal_comparerecord holding user, goods, type
 * and creation time. Every operation first reads the user's rows ordered by id. Single adds
 * enforce the limit of MAX_COMPARE and return the new count. Batch adds skip goods already listed
 * and save once. Deletes remove chosen goods, or all of a user's rows.
 */
package kd.scm.mal.domain.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.domain.model.compare.MalCompareRecord;
import kd.scm.mal.domain.service.IMalCompareService;

/**
 * 商品比价服务：比价记录（mal_comparerecord）按用户存放，每人最多 {@value #MAX_COMPARE} 个商品
 */
public class MalCompareServiceImpl implements IMalCompareService {

    private static final String MAL_COMPARERECORD = "mal_comparerecord";
    private static final int MAX_COMPARE = 4;

    @Override
    public List<MalCompareRecord> queryCurrentUserCompareRecords() {
        // Uses the user from the current request context.
        return queryRecords(RequestContext.get().getCurrUserId());
    }

    private List<MalCompareRecord> queryRecords(long userId) {
        List<MalCompareRecord> records = new ArrayList<>();
        // Ordering by id keeps the records in insertion order. Only the goods column is read.
        for (DynamicObject row : QueryServiceHelper.query(MAL_COMPARERECORD, "goods", new QFilter("user", "=", userId).toArray(), "id")) {
            records.add(new MalCompareRecord(row.getLong("goods")));
        }
        return records;
    }

    @Override
    public int addCompareRecord(Long goodsId, long userId, int type) {
        List<MalCompareRecord> records = queryRecords(userId);
        // Goods already in the list are not saved again, and the current count is returned.
        if (records.stream().anyMatch(record -> goodsId.equals(record.getGoodsId()))) {
            return records.size();
        }
        // With 4 records already saved, adding a new goods throws. With 3, it saves and returns 4.
        if (records.size() >= MAX_COMPARE) {
            throw new KDBizException(ResManager.loadKDString("最多只能选择{0}个商品进行比价。", "MalCompareServiceImpl_0",
                    "scm-mal-formplugin", MAX_COMPARE));
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(MAL_COMPARERECORD);
        record.set("user", userId);
        record.set("goods", goodsId);
        record.set("type", type);
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
        // The count comes from the earlier query plus one, without querying again.
        return records.size() + 1;
    }

    @Override
    public void addCompareRecords(Set<Long> goodsIds, long userId, int type) {
        if (goodsIds == null || goodsIds.isEmpty()) {
            return;
        }
        Set<Long> recorded = new HashSet<>();
        // Seeds the set with ids already saved, so only new goods are inserted.
        queryRecords(userId).forEach(record -> recorded.add(record.getGoodsId()));
        List<DynamicObject> records = new ArrayList<>();
        Date now = new Date();
        for (Long goodsId : goodsIds) {
            // Skips null ids and any id already present, because add returns false for those.
            if (goodsId == null || !recorded.add(goodsId)) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(MAL_COMPARERECORD);
            record.set("user", userId);
            record.set("goods", goodsId);
            record.set("type", type);
            // All rows in one batch share the same creation time.
            record.set("createtime", now);
            records.add(record);
        }
        // Saves all new rows in one call, and skips the call when there is nothing to add.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void deleteCompareRecords(Set<Long> goodsIds, long userId) {
        QFilter filter = new QFilter("user", "=", userId);
        // With null ids, the filter matches every record of the user.
        if (goodsIds != null) {
            filter.and("goods", "in", goodsIds);
        }
        DeleteServiceHelper.delete(MAL_COMPARERECORD, filter.toArray());
    }
}
