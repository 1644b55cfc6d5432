package kd.bos.form.control.events;

/**
 * Platform stand-in (Kingdee Cosmic): listens to tree node clicks (no tree is used here).
 */
public interface TreeNodeClickListener {
}
