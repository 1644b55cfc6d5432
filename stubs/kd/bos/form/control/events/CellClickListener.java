package kd.bos.form.control.events;

/**
 * Platform stand-in (Kingdee Cosmic): listens to the cell clicks of a grid.
 */
public interface CellClickListener {

    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
