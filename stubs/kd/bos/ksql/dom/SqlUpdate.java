package kd.bos.ksql.dom;

import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): {@code UPDATE updateTable SET updateList [WHERE ...]}; the WHERE is
 * checked for syntax but not kept.
 */
public class SqlUpdate {

    public final SqlTableSource updateTable;
    public final List<SqlUpdateItem> updateList;

    public SqlUpdate(SqlTableSource updateTable, List<SqlUpdateItem> updateList) {
        this.updateTable = updateTable;
        this.updateList = updateList;
    }
}
