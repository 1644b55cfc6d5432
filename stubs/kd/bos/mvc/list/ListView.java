package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;

/**
 * Platform stand-in (Kingdee Cosmic): a list form: the rows of its entity, through the plug-ins'
 * filters and data provider, printed one a line with the metadata's "listfields".
 */
public class ListView extends FormView {

    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ListView(Meta meta, FormShowParameter showParameter, FormView parent) {
        super(meta, showParameter, parent);
    }

    /** Queries the rows again and prints them. */
    public void bindList() {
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
        }
        provider.setQuery(getMeta().getEntity(), filters.toArray(new QFilter[0]));
        rows = provider.getData(0, -1);
        Host.print(this, "list " + getMeta().getEntity() + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String column : getMeta().getColumns()) {
                shown.put(column, Host.fmt(rows.get(i).get(column)));
            }
            Host.print(this, "row " + i + " " + shown);
        }
    }

    /** The row the user chose in a lookup list, as it is returned. */
    public ListSelectedRowCollection selectedRows(int row) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(rows.get(row).getPkValue()));
        return selected;
    }

    /** The user clicks the link of a row: billListHyperLinkClick, else the row's bill opens. */
    public void fireHyperLinkClick(String fieldName, int row) {
        DynamicObject data = rows.get(row);
        BillList billList = getControl("billlistap");
        billList.setCurrentSelectedRowInfo(new ListSelectedRow(data.getPkValue()));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, row));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            Host.print(this, "showForm " + getMeta().getEntity() + " pkId=" + data.getPkValue());
        }
    }

    @Override
    protected OperationResult standardOperation(String operateKey) {
        if ("refresh".equals(operateKey)) {
            bindList();
            return null;
        }
        return super.standardOperation(operateKey);
    }
}
