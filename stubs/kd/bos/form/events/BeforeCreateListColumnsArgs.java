package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

/**
 * Platform stand-in (Kingdee Cosmic): the columns of a list are about to be created.
 */
public class BeforeCreateListColumnsArgs {

    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
