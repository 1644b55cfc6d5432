package kd.bos.form.events;

import java.util.EventObject;

/**
 * Platform stand-in (Kingdee Cosmic): a callback the plug-in asked the client for has come back.
 */
public class ClientCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
