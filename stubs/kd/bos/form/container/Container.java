package kd.bos.form.container;

import kd.bos.form.control.Control;

/**
 * Platform stand-in (Kingdee Cosmic): a panel holding other controls.
 */
public class Container extends Control {
}
