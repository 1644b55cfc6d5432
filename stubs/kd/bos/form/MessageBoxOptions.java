package kd.bos.form;

/**
 * Platform stand-in (Kingdee Cosmic): the buttons of a message box.
 */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
