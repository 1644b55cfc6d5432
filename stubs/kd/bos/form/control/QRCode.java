package kd.bos.form.control;

import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): a QR code of a text.
 */
public class QRCode extends Control {

    public void setUrl(String url) {
        Host.print(getView(), "setUrl " + getKey() + " = " + url);
    }
}
