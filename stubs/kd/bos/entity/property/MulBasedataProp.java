package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Platform stand-in (Kingdee Cosmic): a field referring to several basedata rows (kept in its own
 * table of fpkid, fid, fbasedataid). Set by ids (a collection, or text "1,2"), it holds one row per id
 * whose {@code fbasedataid} is the basedata row ({@code fbasedataid_id} its id).
 */
public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp() {
        super(null, "mulbasedata", null);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return value;
        }
        Collection<?> ids = value instanceof Collection ? (Collection<?>) value : Arrays.asList(value.toString().split(","));
        DynamicObjectType rowType = new DynamicObjectType(getName());
        rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", getRefEntity()));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object id : ids) {
            if (id != null && !id.toString().trim().isEmpty()) {
                rows.addNew().set("fbasedataid", id.toString().trim());
            }
        }
        return rows;
    }
}
