package kd.bos.metadata.form;

/**
 * Platform stand-in (Kingdee Cosmic): the border of a control.
 */
public class Border extends Sides {
}
