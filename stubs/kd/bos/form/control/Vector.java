package kd.bos.form.control;

/**
 * Platform stand-in (Kingdee Cosmic): a vector icon (clicks like a button).
 */
public class Vector extends Button {
}
