package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Platform stand-in (Kingdee Cosmic): the type of a form's or entity's main data object.
 */
public class MainEntityType extends EntityType {

    public MainEntityType(String name, boolean loose) {
        super(name, loose);
    }

    /** Adds a field made at run time (getEntityType). */
    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    /** The header (by the entity's name) and every entry type (by the entry's key). */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collect(this, entities);
        return entities;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> entities) {
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry() && property.getEntryType() instanceof EntityType) {
                entities.put(property.getName(), (EntityType) property.getEntryType());
                collect(property.getEntryType(), entities);
            }
        }
    }
}
