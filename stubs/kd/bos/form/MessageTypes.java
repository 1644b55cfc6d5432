package kd.bos.form;

/**
 * Platform stand-in (Kingdee Cosmic): the kind of a message.
 */
public enum MessageTypes {
    Default;

    /** The type's number on the client. */
    public int getValue() {
        return ordinal();
    }
}
