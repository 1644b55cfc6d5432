package kd.bos.form;

/**
 * Platform stand-in (Kingdee Cosmic): which plug-in of the opener hears that a shown form closed,
 * and under which action id.
 */
public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** The plug-in (or its class name). */
    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
