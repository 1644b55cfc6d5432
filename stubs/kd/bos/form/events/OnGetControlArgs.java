package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/**
 * Platform stand-in (Kingdee Cosmic): the view asks the plug-ins for a control its metadata lacks.
 */
public class OnGetControlArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String key;
    private transient Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
