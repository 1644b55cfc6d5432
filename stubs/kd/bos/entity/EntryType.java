package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Platform stand-in (Kingdee Cosmic): the row type of an entry of a bill.
 */
public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name, false);
    }

    /** Adds a property (or puts it in the place of the one of the same name). */
    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }
}
