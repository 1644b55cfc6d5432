package kd.bos.db;

/**
 * Platform stand-in (Kingdee Cosmic): the kinds of physical database; the stand-in's
 * embedded database is {@link #H2}.
 */
public enum DBType {
    SQLServer,
    DM,
    H2
}
