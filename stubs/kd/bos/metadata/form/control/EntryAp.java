package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/**
 * Platform stand-in (Kingdee Cosmic): an entry grid built at run time, with its columns.
 */
public class EntryAp extends ControlAp<EntryAp> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The grid for the client, with its "columns". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        items.forEach(item -> columns.add(item.createControl()));
        control.put("columns", columns);
        return control;
    }

    /** The grid as a run-time container of its column controls. */
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (ControlAp<?> item : items) {
            Control column = new Control();
            column.setKey(item.getKey());
            container.getItems().add(column);
        }
        return container;
    }
}
