package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Platform stand-in (Kingdee Cosmic): turns the rows of a filter grid's condition into one query
 * filter (the rows joined by "and"; a row of several values is "in" them).
 */
public class FilterBuilder {

    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            List<Object> values = row.getValue();
            QFilter rowFilter = values != null && values.size() == 1
                    ? new QFilter(row.getFieldName(), row.getCompareType(), values.get(0))
                    : new QFilter(row.getFieldName(), "=".equals(row.getCompareType()) ? "in" : row.getCompareType(), values);
            qFilter = qFilter == null ? rowFilter : qFilter.and(rowFilter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
