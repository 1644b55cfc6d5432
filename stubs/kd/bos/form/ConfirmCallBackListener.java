package kd.bos.form;

/**
 * Platform stand-in (Kingdee Cosmic): which plug-in hears the answer to a confirm box, under
 * which callback id.
 */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
