package kd.bos.form;

/**
 * Platform stand-in (Kingdee Cosmic): how a form is shown.
 */
public enum ShowType {
    Default, Modal, NewWindow, InContainer, InCurrentForm, MainNewTabPage
}
