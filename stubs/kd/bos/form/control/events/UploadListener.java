package kd.bos.form.control.events;

/**
 * Platform stand-in (Kingdee Cosmic): listens to uploads through a button: upload, then afterUpload.
 */
public interface UploadListener {

    default void upload(UploadEvent evt) {
        // no-op by default
    }

    default void remove(UploadEvent evt) {
        // no-op by default
    }

    default void afterUpload(UploadEvent evt) {
        // no-op by default
    }
}
