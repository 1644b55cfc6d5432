package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Platform stand-in (Kingdee Cosmic): builds the columns a filter grid offers from an entity type:
 * one a field ({@code fieldName}, {@code fieldCaption}, {@code type}), entry fields as
 * {@code entry.field} when the option takes entries in.
 */
public class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    public static List<Map<String, Object>> buildFilterColumns(MainEntityType type, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        add(columns, type, "", option.isCompatibleProductMode());
        return columns;
    }

    private static void add(List<Map<String, Object>> columns, DynamicObjectType type, String prefix, boolean entries) {
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry()) {
                if (entries) {
                    add(columns, property.getEntryType(), prefix + property.getName() + ".", false);
                }
                continue;
            }
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", prefix + property.getName());
            // The caption is the field name here; the platform gives the field's display name.
            column.put("fieldCaption", prefix + property.getName());
            column.put("type", property.getKind());
            columns.add(column);
        }
    }
}
