package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/**
 * Platform stand-in (Kingdee Cosmic): a field's editor on a form, built at run time, with its field.
 */
public class FieldAp extends ControlAp<FieldAp> {

    private TextField field;

    public void setFireUpdEvt(boolean fireUpdEvt) {
        props.put("fireupdevt", fireUpdEvt);
    }

    public void setVisible(String visible) {
        props.put("visible", visible);
    }

    public void setShowTitle(boolean showTitle) {
        props.put("showTitle", showTitle);
    }

    public void setLabelDirection(String labelDirection) {
        props.put("labelDirection", labelDirection);
    }

    public void setField(TextField field) {
        this.field = field;
    }

    public TextField getField() {
        return field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("field", field == null ? null : field.getKey());
        return control;
    }
}
