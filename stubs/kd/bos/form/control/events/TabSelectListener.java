package kd.bos.form.control.events;

/**
 * Platform stand-in (Kingdee Cosmic): listens to the pages chosen in a tab.
 */
public interface TabSelectListener {

    void tabSelected(TabSelectEvent tabSelectEvent);
}
