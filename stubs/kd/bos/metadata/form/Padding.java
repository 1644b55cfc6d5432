package kd.bos.metadata.form;

/**
 * Platform stand-in (Kingdee Cosmic): the inner spacing of a control.
 */
public class Padding extends Sides {
}
