package kd.bos.form.control;

import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): a code editor; it keeps the text set by a plug-in or typed
 * by the user.
 */
public class CodeEdit extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Host.print(getView(), "setText " + getKey() + " =\n" + text);
    }
}
