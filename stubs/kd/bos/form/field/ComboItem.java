package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Platform stand-in (Kingdee Cosmic): an item of a combo box: caption and value.
 */
public class ComboItem {

    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    @Override
    public String toString() {
        return value + ":" + caption;
    }
}
