package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Platform stand-in (Kingdee Cosmic): a field referring to a row of a basedata entity.
 */
public class BasedataProp extends DynamicProperty {

    public BasedataProp() {
        super(null, "basedata", null);
    }
}
