package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): the conditions of a filter grid, as rows.
 */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    @Override
    public String toString() {
        return filterRow.toString();
    }
}
