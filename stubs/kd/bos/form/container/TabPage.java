package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): a page of a tab.
 */
public class TabPage extends Container {

    public void setText(LocaleString text) {
        Host.print(getView(), "setText " + getKey() + " = " + text);
    }
}
