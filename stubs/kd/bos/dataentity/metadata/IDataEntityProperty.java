package kd.bos.dataentity.metadata;

/**
 * Platform stand-in (Kingdee Cosmic): a property of a data entity type.
 */
public interface IDataEntityProperty {

    String getName();
}
