package kd.bos.metadata.form;

/**
 * Platform stand-in (Kingdee Cosmic): the outer spacing of a control.
 */
public class Margin extends Sides {
}
