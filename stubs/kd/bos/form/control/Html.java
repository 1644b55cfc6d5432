package kd.bos.form.control;

import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): a control showing HTML.
 */
public class Html extends Control {

    public void setConent(String content) {
        Host.print(getView(), "setConent " + getKey() + " = " + content);
    }
}
