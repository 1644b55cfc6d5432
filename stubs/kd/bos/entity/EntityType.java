package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Platform stand-in (Kingdee Cosmic): the type of an entity or of one of its entries.
 */
public class EntityType extends DynamicObjectType {

    public EntityType(String name, boolean loose) {
        super(name, loose);
    }
}
