package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Platform stand-in (Kingdee Cosmic): a property of a data entity type, with its physical column
 * ({@code alias}) and table group.
 */
public interface IDataEntityProperty {

    String getName();

    String getAlias();

    LocaleString getDisplayName();

    String getTableGroup();

    boolean isDbIgnore();

    Object clone() throws CloneNotSupportedException;
}
