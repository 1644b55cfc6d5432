package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Platform stand-in (Kingdee Cosmic): values of new entry rows, set by field and row, created in
 * one go by {@link AbstractFormDataModel#batchCreateNewEntryRow}.
 */
public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        // the fields are given with each value here
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public Object get(String field, int row) {
        return row < rows.size() ? rows.get(row).get(field) : null;
    }

    public int getCount() {
        return rows.size();
    }

    /** The values of one row. */
    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
