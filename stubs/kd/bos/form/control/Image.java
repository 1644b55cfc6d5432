package kd.bos.form.control;

import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): an image (clicks like a button).
 */
public class Image extends Button {

    public void setUrl(String url) {
        Host.print(getView(), "setUrl " + getKey() + " = " + url);
    }
}
