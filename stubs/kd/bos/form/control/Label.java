package kd.bos.form.control;

import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): a text label (clicks like a button).
 */
public class Label extends Button {

    public void setText(String text) {
        Host.print(getView(), "setText " + getKey() + " = " + text);
    }
}
