package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Platform stand-in (Kingdee Cosmic): a field referring to several basedata rows (kept in its own
 * table of fpkid, fid, fbasedataid).
 */
public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp() {
        super(null, "mulbasedata", null);
    }
}
