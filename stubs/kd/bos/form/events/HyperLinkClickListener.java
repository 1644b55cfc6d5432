package kd.bos.form.events;

/**
 * Platform stand-in (Kingdee Cosmic): listens to link clicks of a grid.
 */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
