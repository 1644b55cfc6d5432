package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;

/**
 * Platform stand-in (Kingdee Cosmic): a button (labels, images and vectors click the same way).
 */
public class Button extends Control {

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }
}
