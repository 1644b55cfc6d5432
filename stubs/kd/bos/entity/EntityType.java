package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Platform stand-in (Kingdee Cosmic): the type of an entity or of one of its entries.
 */
public class EntityType extends DynamicObjectType {

    public EntityType(String name, boolean loose) {
        super(name, loose);
    }

    /** The fields of this entity or entry (not its id, seq or entries). */
    public Map<String, DynamicProperty> getFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getProperties()) {
            if (!property.isEntry() && !"id".equalsIgnoreCase(property.getName()) && !"seq".equalsIgnoreCase(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
