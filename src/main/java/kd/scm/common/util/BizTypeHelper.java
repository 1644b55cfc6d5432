/*
 * Queries bd_biztype for three things: the business types open to a bill type, the line types of
 * one business type, and its default line type.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型（bd_biztype）工具类：单据类型可用的业务类型，业务类型可用的行类型及默认行类型
 */
public class BizTypeHelper {

    private static final String BD_BIZTYPE = "bd_biztype";

    private BizTypeHelper() {
    }

    /**
     * 实体的单据类型可用的业务类型
     */
    public static List<Long> getAllBizTypes(String entityName, long billTypeId) {
        List<Long> bizTypes = new ArrayList<>();
        // Matches rows for the entity whose bill type is either the given one or 0, so a type with
        // bill type 0 applies to every bill type of that entity; the results are ordered by id.
        for (DynamicObject row : QueryServiceHelper.query(BD_BIZTYPE, "id", new QFilter("billentity", "=", entityName)
                .and(new QFilter("billtype", "=", billTypeId).or(new QFilter("billtype", "=", 0L))).toArray(), "id")) {
            bizTypes.add(row.getLong("id"));
        }
        return bizTypes;
    }

    /**
     * 业务类型可用的行类型
     */
    public static Set<Long> getAllLineTypeIds(long bizTypeId) {
        Set<Long> lineTypes = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(BD_BIZTYPE, "linetypeentry.linetype linetype",
                new QFilter("id", "=", bizTypeId).toArray())) {
            // Each line-type entry comes back as its own row. An id of 0 marks an empty line type
            // and is dropped, and the LinkedHashSet removes repeats while keeping query order.
            if (row.getLong("linetype") != 0L) {
                lineTypes.add(row.getLong("linetype"));
            }
        }
        return lineTypes;
    }

    /**
     * 业务类型的默认行类型，没有时为 null
     */
    public static Long getDefaultLineType(long bizTypeId) {
        DynamicObject row = QueryServiceHelper.queryOne(BD_BIZTYPE, "defaultlinetype", new QFilter("id", "=", bizTypeId).toArray());
        // A missing business type and a default of 0 both map to null, so the caller sees null
        // rather than 0L.
        return row == null || row.getLong("defaultlinetype") == 0L ? null : row.getLong("defaultlinetype");
    }
}
