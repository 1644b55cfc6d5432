/*
 * Static helpers over the platform ORM. They create empty data objects from a type or an entity
 * name. They also turn a nested map of field → operator → value into QFilter conditions, either to
 * load editable objects or to query one read-only row. load and queryDynamicObjectByUnique build
 * their filter arrays with identical code, so a change to the map format must be made in both.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * ORM 工具类
 */
public class ORMUtil {

    /**
     * Private constructor, because the class holds only static methods.
     */
    private ORMUtil() {
    }

    /**
     * 按类型新建数据对象（如单据体的一行），属性取默认值
     */
    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    /**
     * 新建实体的数据对象
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 按条件加载数据对象（可修改、保存）
     *
     * @param filter 字段 → 比较符 → 值，各条件同时满足
     */
    public static DynamicObject[] load(String entityName, String selectFields, Map<String, Map<String, Object>> filter, String orderBy) {
        // A field may carry several operators, and each (field, operator, value) triple becomes
        // its own QFilter, in the map's iteration order. For example {"qty": {">": 1, "<=": 10}}
        // yields the two filters qty > 1 and qty <= 10. An empty map gives an empty filter array,
        // and a null map throws NullPointerException at forEach.
        List<QFilter> filters = new ArrayList<>();
        filter.forEach((field, conditions) -> conditions.forEach((op, value) -> filters.add(new QFilter(field, op, value))));
        return BusinessDataServiceHelper.load(entityName, selectFields, filters.toArray(new QFilter[0]), orderBy);
    }

    /**
     * 按条件查出的第一个数据对象（查询行），没有时为 null
     */
    public static DynamicObject queryDynamicObjectByUnique(String entityName, String selectFields, Map<String, Map<String, Object>> filter) {
        // The map is converted exactly as in load, but the array goes to queryOne, which returns a
        // query row rather than an editable, saveable object.
        List<QFilter> filters = new ArrayList<>();
        filter.forEach((field, conditions) -> conditions.forEach((op, value) -> filters.add(new QFilter(field, op, value))));
        return QueryServiceHelper.queryOne(entityName, selectFields, filters.toArray(new QFilter[0]));
    }
}
