package kd.bos.dataentity.metadata;

/**
 * Platform stand-in (Kingdee Cosmic): a data entity type; an entry's parent is the type holding it.
 */
public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();

    IDataEntityProperty getPrimaryKey();
}
