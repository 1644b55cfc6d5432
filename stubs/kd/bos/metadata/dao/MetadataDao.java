package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.stub.Meta;

/**
 * Platform stand-in (Kingdee Cosmic): reads the design-time metadata. The id of a metadata is
 * its number (the form id of {@code metadata/ID.json}); the entity metadata is built from that file.
 */
public class MetadataDao {

    private MetadataDao() {
    }

    /** The id of the metadata of that number, null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.of(number) == null ? null : number;
    }

    /** The runtime metadata of that id, null when there is none. */
    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        Meta meta = Meta.of(id);
        return meta == null ? null : new EntityMetadata(meta);
    }
}
