package kd.bos.metadata.dao;

/**
 * Platform stand-in (Kingdee Cosmic): the kind of a design-time metadata (here only the entity).
 */
public enum MetaCategory {
    Entity
}
