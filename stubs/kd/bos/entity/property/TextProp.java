package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Platform stand-in (Kingdee Cosmic): a text field (also a combo).
 */
public class TextProp extends DynamicSimpleProperty {

    public TextProp() {
        this(null, "text");
    }

    protected TextProp(String name, String kind) {
        super(name, kind);
    }
}
