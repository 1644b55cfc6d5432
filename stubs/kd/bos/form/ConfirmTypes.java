package kd.bos.form;

/**
 * Platform stand-in (Kingdee Cosmic): the kind of a confirm box.
 */
public enum ConfirmTypes {
    Default
}
