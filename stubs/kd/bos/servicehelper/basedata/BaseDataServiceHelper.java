package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * Platform stand-in (Kingdee Cosmic): the basedata an org may use. No basedata control
 * strategy is kept here: every row is shared with every org.
 */
public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("id", "is not null", null);
    }
}
