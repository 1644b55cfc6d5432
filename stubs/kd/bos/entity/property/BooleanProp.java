package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Platform stand-in (Kingdee Cosmic): a check box field.
 */
public class BooleanProp extends DynamicSimpleProperty {

    private boolean dbIgnore;

    public BooleanProp() {
        super(null, "boolean");
    }

    /** The field is not saved. */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }
}
