package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Platform stand-in (Kingdee Cosmic): a date and time field.
 */
public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp() {
        this(null, "date");
    }

    protected DateTimeProp(String name, String kind) {
        super(name, kind);
    }
}
