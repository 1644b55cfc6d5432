package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): a video player.
 */
public class Video extends Control {

    public void setSrc(String src) {
        Host.print(getView(), "setSrc " + getKey() + " = " + src);
    }
}
