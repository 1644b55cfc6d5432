package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): a list form: the rows of its entity, through the plug-ins'
 * filters and data provider, printed one a line with the metadata's "listfields"; with a
 * "listentry", one line for each row of that entry.
 */
public class ListView extends FormView implements IListView {

    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<ListSelectedRow> lines = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<IListColumn> columns;

    public ListView(Meta meta, FormShowParameter showParameter, FormView parent) {
        super(meta, showParameter, parent);
        if (showParameter instanceof ListShowParameter) {
            ((ListShowParameter) showParameter).getListUserOption().getListUserOptions()
                    .put("ismergerows", meta.getJson().getString("listentry") != null);
        }
    }

    /** Queries the rows again and prints them. */
    public void bindList() {
        if (columns == null) {
            columns = new ArrayList<>();
            for (String key : getMeta().getColumns()) {
                columns.add(new ListColumn(key));
            }
            BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(columns);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListColumns(columnsArgs);
                }
            });
        }
        SetFilterEvent setFilter = new SetFilterEvent(this);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(setFilter);
                ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        });
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(setFilter.getQFilters());
        if (getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
            List<Object> linkIds = ((ListShowParameter) getFormShowParameter()).getLinkQueryPkIds();
            if (!linkIds.isEmpty()) {
                filters.add(new QFilter("id", "in", linkIds));
            }
        }
        provider.setQuery(getMeta().getEntity(), filters.toArray(new QFilter[0]));
        // All rows are read at once here (-1 as the limit), while the platform's list reads them a
        // page at a time.
        rows = provider.getData(0, -1);
        lines.clear();
        String entry = getMeta().getJson().getString("listentry");
        List<Map<String, Object>> shownLines = new ArrayList<>();
        for (DynamicObject data : rows) {
            List<DynamicObject> entryRows = entry == null ? null : data.getDynamicObjectCollection(entry);
            for (int e = 0; entryRows == null ? e < 1 : e < entryRows.size(); e++) {
                DynamicObject entryRow = entryRows == null ? null : entryRows.get(e);
                lines.add(new ListSelectedRow(data.getPkValue(), entryRow == null ? null : entryRow.getPkValue()));
                Map<String, Object> shown = new LinkedHashMap<>();
                for (String column : getMeta().getColumns()) {
                    boolean ofEntry = entryRow != null && column.startsWith(entry + ".");
                    shown.put(column, Host.fmt(ofEntry ? entryRow.get(column.substring(entry.length() + 1)) : data.get(column)));
                }
                shownLines.add(shown);
            }
        }
        Host.print(this, "list " + getMeta().getEntity() + ": " + shownLines.size() + " rows");
        for (int i = 0; i < shownLines.size(); i++) {
            Host.print(this, "row " + i + " " + shownLines.get(i));
        }
    }

    /** The user ticks those lines of the list. */
    public void select(int... lineIndexes) {
        selected.clear();
        for (int line : lineIndexes) {
            selected.add(lines.get(line));
        }
        ((BillList) getControl("billlistap")).setCurrentSelectedRowInfo(selected.isEmpty() ? null : selected.get(0));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The row the user chose in a lookup list, as it is returned. */
    public ListSelectedRowCollection selectedRows(int row) {
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(lines.get(row));
        return chosen;
    }

    /** The user clicks the link of a row: billListHyperLinkClick, else the row's bill opens. */
    public void fireHyperLinkClick(String fieldName, int row) {
        BillList billList = getControl("billlistap");
        billList.setCurrentSelectedRowInfo(lines.get(row));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, row));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            Host.print(this, "showForm " + getMeta().getEntity() + " pkId=" + lines.get(row).getPrimaryKeyValue());
        }
    }

    @Override
    protected OperationResult standardOperation(String operateKey) {
        if ("refresh".equals(operateKey)) {
            bindList();
            return null;
        }
        if ("close".equals(operateKey)) {
            return super.standardOperation(operateKey);
        }
        // the operation runs on the chosen bills; the status operations change their bill status
        String status = billStatusAfter(operateKey);
        OperationResult result = new OperationResult();
        for (Object pk : selected.getPrimaryKeyValues()) {
            DynamicObject bill = Store.load(getMeta().getEntity(), pk);
            if (bill != null && OperationServiceHelper.runOpPlugins(operateKey, getMeta().getEntity(), new DynamicObject[]{bill}, operateOption)) {
                Host.print(this, operateKey + " " + getMeta().getEntity() + " id=" + pk);
            }
            if (status != null && bill != null) {
                bill.set("billstatus", status);
                Store.save(bill);
                Host.print(this, operateKey + " " + getMeta().getEntity() + " id=" + pk + " billstatus=" + status);
            }
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }

    /** A column of the list; a plug-in hiding or showing it is printed. */
    private class ListColumn implements IListColumn {

        private final String key;

        ListColumn(String key) {
            this.key = key;
        }

        @Override
        public String getListFieldKey() {
            return key;
        }

        @Override
        public void setVisible(int visible) {
            Host.print(ListView.this, "column " + key + " visible=" + visible);
        }
    }
}
