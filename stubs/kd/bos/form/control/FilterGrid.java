package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): the filter designer grid. The columns a plug-in sets are
 * the fields the user may filter on; the user's rows are its state.
 */
public class FilterGrid extends Control {

    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        List<Object> names = new ArrayList<>();
        filterColumns.forEach(c -> names.add(c.get("fieldName")));
        Host.print(getView(), getKey() + " columns of " + entityNumber + ": " + names);
    }

    public void SetValue(FilterCondition condition) {
        filterGridState.condition = condition;
        Host.print(getView(), getKey() + " value: " + condition);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    /** The user adds a condition row; only the columns set may be chosen. */
    public boolean addUserRow(String fieldName, String compareType, List<Object> values) {
        boolean known = filterColumns.stream().anyMatch(c -> fieldName.equalsIgnoreCase(String.valueOf(c.get("fieldName"))));
        if (known) {
            filterGridState.condition.getFilterRow().add(new SimpleFilterRow(fieldName, compareType, values));
        }
        return known;
    }

    /** What the user entered in the grid. */
    public class FilterGridState {

        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
