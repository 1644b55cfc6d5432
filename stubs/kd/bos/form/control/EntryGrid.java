package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Platform stand-in (Kingdee Cosmic): the grid of an entry; its key is the entry's key.
 */
public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private final List<Control> items = new ArrayList<>();

    /** The column controls added at run time. */
    public List<Control> getItems() {
        return items;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    /** The user selects rows. */
    public void select(int[] rows) {
        entryState.selectedRows = rows.clone();
    }

    /** The user clicks a row: it becomes the current and selected row. */
    public void fireRowClick(int row) {
        select(new int[]{row});
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The user clicks a link field of a row. */
    public void fireHyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** The grid's state on the client: the selected rows. */
    public static class EntryState {

        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
