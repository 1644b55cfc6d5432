package kd.bos.form.control.events;

/**
 * Platform stand-in (Kingdee Cosmic): listens to the items of a toolbar.
 */
public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
