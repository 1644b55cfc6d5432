package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Platform stand-in (Kingdee Cosmic): the properties of a type.
 */
public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {

    private static final long serialVersionUID = 1L;

    /** The property of that name (ignoring case), null if none. */
    public DynamicProperty get(String name) {
        return stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Whether a property of that name (ignoring case) is there. */
    public boolean containsKey(String name) {
        return stream().anyMatch(p -> p.getName().equalsIgnoreCase(name));
    }
}
