package kd.bos.form.control.events;

/**
 * Platform stand-in (Kingdee Cosmic): listens to row clicks of a grid.
 */
public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
