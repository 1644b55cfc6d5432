package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Platform stand-in (Kingdee Cosmic): listens to a control's clicks.
 */
public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
