package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Platform stand-in (Kingdee Cosmic): an entry of a bill: a collection of rows of the entry type.
 */
public class EntryProp extends DynamicProperty {

    public EntryProp() {
        super(null, "entry", null);
    }

    public DynamicObjectType getItemType() {
        return getEntryType();
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getEntryType();
    }
}
