package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Platform stand-in (Kingdee Cosmic): the editor control of a field.
 */
public class FieldEdit extends Control {

    private String id;
    private IDataModel model;

    public void setId(String id) {
        this.id = id;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }
}
