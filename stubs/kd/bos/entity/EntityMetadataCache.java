package kd.bos.entity;

import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): the entity types by number (null for a blank or unknown one).
 */
public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return entityNumber == null || entityNumber.trim().isEmpty() ? null : Store.type(entityNumber);
    }
}
