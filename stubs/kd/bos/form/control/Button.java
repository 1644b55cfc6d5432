package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/**
 * Platform stand-in (Kingdee Cosmic): a button (labels, images and vectors click the same way).
 */
public class Button extends Control {

    protected final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** The user uploads files (already in the file service): upload, then afterUpload, on its listeners. */
    public void fireUpload(Object[] urls) {
        UploadEvent event = new UploadEvent(this, urls);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(event);
        }
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterUpload(event);
        }
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }
}
