package kd.bos.form.control.events;

/**
 * Platform stand-in (Kingdee Cosmic): hears that the user described an attachment.
 */
public interface AttachmentMarkListener {

    void mark(AttachmentMarkEvent evt);
}
