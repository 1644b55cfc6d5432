/*
 * Reads entity metadata to turn data objects into text maps, to list property names and to build
 * comma-separated select strings. Each routine skips nested entry properties, except that
 * getSelectfields can expand one level of entries as "entry.field".
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 动态对象工具类
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * 动态对象转为查询结果形式的键值对：基础资料取其 ID，值均转为文本（空值仍为 null），分录不转换
     *
     * @param dataObject 动态对象（如单据体行）
     * @return 属性名 → 值
     */
    public static Map<String, Object> object2MapByQuery(DynamicObject dataObject) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (DynamicProperty property : dataObject.getDataEntityType().getProperties()) {
            // Entry collections are skipped, so the map for a bill header holds only the header's
            // own fields.
            if (property.isEntry()) {
                continue;
            }
            Object value = dataObject.get(property.getName());
            // A reference value such as base data is replaced by its primary key, so the map holds
            // an id instead of an object.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Every value passes through toText, so 12 becomes "12" while null stays null.
            result.put(property.getName(), toText(value));
        }
        return result;
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        // toPlainString avoids the exponent form, so 1E+2 becomes "100".
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    /**
     * 分录的字段名（不含分录）
     */
    public static List<String> getEntryentityProperties(DynamicObjectType entryType) {
        List<String> names = new ArrayList<>();
        for (DynamicProperty property : entryType.getProperties()) {
            if (!property.isEntry()) {
                names.add(property.getName());
            }
        }
        return names;
    }

    /**
     * 实体的查询字段：主键及单据头的全部字段，以逗号分隔
     *
     * @param entityName 实体标识
     * @param withEntries 是否带上分录字段（分录标识.字段）
     */
    public static String getSelectfields(String entityName, boolean withEntries) {
        // The metadata comes from the cache; when no type is returned, the result is just "id".
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = new ArrayList<>();
        // id is added first and skipped in the loop below, so it appears once, at the front.
        fields.add("id");
        if (type != null) {
            for (DynamicProperty property : type.getProperties()) {
                if (property.isEntry()) {
                    if (withEntries) {
                        // With withEntries set, each entry's own non-entry fields are added, for
                        // example "billentry.qty"; entries nested inside an entry are not
                        // expanded.
                        for (DynamicProperty entryProperty : property.getEntryType().getProperties()) {
                            if (!entryProperty.isEntry()) {
                                fields.add(property.getName() + "." + entryProperty.getName());
                            }
                        }
                    }
                } else if (!"id".equalsIgnoreCase(property.getName())) {
                    fields.add(property.getName());
                }
            }
        }
        return String.join(",", fields);
    }

    /**
     * 分录字段的查询字段串：“前缀分录.字段”，以逗号分隔
     *
     * @param prefix     前缀
     * @param entityName 实体
     * @param entryKey   分录
     */
    public static String getEntrySelectfields(String prefix, String entityName, String entryKey, boolean withEntries) {
        List<String> fields = new ArrayList<>();
        // The entity and the entry must exist, because the lookup results are used without a
        // check.
        DynamicProperty entry = EntityMetadataCache.getDataEntityType(entityName).getProperty(entryKey);
        for (DynamicProperty property : entry.getEntryType().getProperties()) {
            if (!property.isEntry()) {
                // Prefix "t." with entry billentry and field qty gives "t.billentry.qty".
                fields.add(prefix + entryKey + "." + property.getName());
            }
        }
        return String.join(",", fields);
    }
}
