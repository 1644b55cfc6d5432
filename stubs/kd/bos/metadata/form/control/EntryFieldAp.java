package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/**
 * Platform stand-in (Kingdee Cosmic): a column of an entry grid and its field.
 */
public class EntryFieldAp extends ControlAp<EntryFieldAp> {

    private TextField field;

    public TextField getField() {
        return field;
    }

    public void setField(TextField field) {
        this.field = field;
    }
}
