package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): the grid of an entry; its key is the entry's key.
 */
public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private final List<Control> items = new ArrayList<>();

    /** The column controls added at run time. */
    public List<Control> getItems() {
        return items;
    }

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperClickListeners.contains(listener)) {
            hyperClickListeners.add(listener);
        }
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void addCellClickListener(CellClickListener listener) {
        if (!cellClickListeners.contains(listener)) {
            cellClickListeners.add(listener);
        }
    }

    /** The user clicks a cell of the grid: cellClick on its listeners. */
    public void fireCellClick(String fieldKey, int row) {
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        if (!bindDataListeners.contains(listener)) {
            bindDataListeners.add(listener);
        }
    }

    /** The grid's rows are sent to the client: entryGridBindData on its listeners. */
    public void bindData() {
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this, getModel().getEntryEntity(getKey()), 0);
        for (EntryGridBindDataListener listener : new ArrayList<>(bindDataListeners)) {
            listener.entryGridBindData(event);
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        for (int row = 0; row < rows.size() && !packageDataListeners.isEmpty(); row++) {
            PackageDataEvent packageData = new PackageDataEvent(this, rows.get(row));
            for (PackageDataListener listener : new ArrayList<>(packageDataListeners)) {
                listener.packageData(packageData);
            }
            if (!packageData.getNoLinkKey().isEmpty()) {
                Host.print(getView(), getKey() + " row " + row + " no link " + packageData.getNoLinkKey());
            }
        }
    }

    /** Selects rows and moves the focus to one. */
    public void selectRows(int[] rows, int focusRow) {
        select(rows);
        Host.print(getView(), "selectRows " + getKey() + " " + java.util.Arrays.toString(rows));
    }

    public void setRowBackcolor(String color, int[] rows) {
        Host.print(getView(), "setRowBackcolor " + getKey() + " " + color + " " + java.util.Arrays.toString(rows));
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    /** The user selects rows. */
    public void select(int[] rows) {
        entryState.selectedRows = rows.clone();
    }

    /** Rows were deleted (sorted): their selection goes, the rows after them move up. */
    public void rowsDeleted(int[] deleted) {
        java.util.List<Integer> kept = new ArrayList<>();
        for (int row : entryState.selectedRows) {
            if (java.util.Arrays.binarySearch(deleted, row) < 0) {
                int shift = 0;
                for (int d : deleted) {
                    shift += d < row ? 1 : 0;
                }
                kept.add(row - shift);
            }
        }
        entryState.selectedRows = kept.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The user clicks a row: it becomes the current and selected row. */
    public void fireRowClick(int row) {
        select(new int[]{row});
        rowClicked(row);
    }

    /** The row click listeners are told of a click on a row. */
    protected void rowClicked(int row) {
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

        /** The row the user is on (the first selected one). */
        public int[] getFocusRows() {
            return selectedRows.length == 0 ? new int[0] : new int[]{selectedRows[0]};
        }

        private int currentPageIndex = 1;

        /** The row the user is on, -1 when none. */
        public int getFocusRow() {
            return selectedRows.length == 0 ? -1 : selectedRows[0];
        }

        /** The page shown (1 = first). */
        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int pageIndex) {
            currentPageIndex = pageIndex;
        }
    }
}
