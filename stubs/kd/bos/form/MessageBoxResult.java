package kd.bos.form;

/**
 * Platform stand-in (Kingdee Cosmic): the button the user pressed in a message box.
 */
public enum MessageBoxResult {
    Yes, No, Cancel;

    /** The button's number (a key of custom button names). */
    public int getValue() {
        return ordinal() + 6;
    }
}
