package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;

/**
 * Platform stand-in (Kingdee Cosmic): an attachment panel: files uploaded, removed and marked.
 */
public class AttachmentPanel extends Button {

    private final List<AttachmentMarkListener> markListeners = new ArrayList<>();

    @Override
    public void addUploadListener(UploadListener listener) {
        super.addUploadListener(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        if (!markListeners.contains(listener)) {
            markListeners.add(listener);
        }
    }
}
