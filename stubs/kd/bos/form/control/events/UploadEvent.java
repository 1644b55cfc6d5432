package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Platform stand-in (Kingdee Cosmic): files were uploaded through a control; their file-service urls.
 */
public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls.clone();
    }

    public Object[] getUrls() {
        return urls.clone();
    }
}
