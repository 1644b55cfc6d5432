package kd.bos.list;

/**
 * Platform stand-in (Kingdee Cosmic): a column of a list; visibility 0 hides it.
 */
public interface IListColumn {

    String getListFieldKey();

    void setVisible(int visible);
}
