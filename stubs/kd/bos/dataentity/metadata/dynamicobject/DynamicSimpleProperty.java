package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Platform stand-in (Kingdee Cosmic): a property holding one plain value (text, number, date...).
 */
public class DynamicSimpleProperty extends DynamicProperty {

    public DynamicSimpleProperty(String name, String kind) {
        super(name, kind, null);
    }
}
