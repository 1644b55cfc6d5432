package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): an attachment panel: files uploaded, removed and marked,
 * listed by name as the client shows them.
 */
public class AttachmentPanel extends Button {

    private final List<AttachmentMarkListener> markListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();

    @Override
    public void addUploadListener(UploadListener listener) {
        super.addUploadListener(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        if (!markListeners.contains(listener)) {
            markListeners.add(listener);
        }
    }

    /** The user uploads a file (already in the file service at url): the panel lists it. */
    public void fireUpload(String name, String url) {
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "rc-upload-" + Store.newId());
        file.put("name", name);
        file.put("url", url);
        file.put("status", "success");
        files.put(name, file);
        fireUpload(new Object[]{file});
    }

    /** The user removes a listed file: remove on the upload listeners. */
    public void fireRemove(String name) {
        UploadEvent event = new UploadEvent(this, new Object[]{file(name)});
        files.remove(name);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.remove(event);
        }
    }

    /** The user describes a listed file: mark on the mark listeners. */
    public void fireMark(String name, String description) {
        AttachmentMarkEvent event = new AttachmentMarkEvent(this, String.valueOf(file(name).get("uid")), description);
        for (AttachmentMarkListener listener : new ArrayList<>(markListeners)) {
            listener.mark(event);
        }
    }

    private Map<String, Object> file(String name) {
        if (!files.containsKey(name)) {
            throw new IllegalArgumentException(getKey() + " lists no file " + name);
        }
        return files.get(name);
    }
}
