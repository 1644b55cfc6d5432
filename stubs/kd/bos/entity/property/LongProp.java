package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Platform stand-in (Kingdee Cosmic): a long integer field.
 */
public class LongProp extends DynamicSimpleProperty {

    public LongProp() {
        this(null, "long");
    }

    protected LongProp(String name, String kind) {
        super(name, kind);
    }
}
