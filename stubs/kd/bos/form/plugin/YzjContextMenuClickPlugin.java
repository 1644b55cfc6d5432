package kd.bos.form.plugin;

import java.util.Map;

import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): the Yunzhijia chat bridge; the request shows on the view
 * (the chat client itself is not rebuilt).
 */
public class YzjContextMenuClickPlugin extends AbstractFormPlugin {

    public void yzjInterface(String method, Map<String, Object> data) {
        Host.print(getView(), "yzj " + method + " " + Host.fmt(data));
    }
}
