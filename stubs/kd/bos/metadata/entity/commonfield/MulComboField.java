package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/**
 * Platform stand-in (Kingdee Cosmic): a multi-select combo field of an entity metadata; its default
 * value (the selected values as ",a,b,") is the form's "defaults" of the field.
 */
public class MulComboField extends EntityItem<Object> {

    private final String defValue;

    public MulComboField(String key, String defValue) {
        super(key);
        this.defValue = defValue;
    }

    public String getDefValue() {
        return defValue;
    }
}
