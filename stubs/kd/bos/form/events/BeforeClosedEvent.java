package kd.bos.form.events;

import java.util.EventObject;

/**
 * Platform stand-in (Kingdee Cosmic): a form is about to close.
 */
public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
