package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Platform stand-in (Kingdee Cosmic): the type of a form's or entity's main data object.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, boolean loose) {
        super(name, loose);
    }
}
