package kd.bos.form;

/**
 * Platform stand-in (Kingdee Cosmic): which plug-in of the opener hears that a shown form closed,
 * and under which action id.
 */
public class CloseCallBack {

    private Object plugin;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** The plug-in (or its class name). */
    public Object getPlugin() {
        return plugin;
    }

    public void setClassName(String className) {
        this.plugin = className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
