package kd.bos.metadata.entity;

/**
 * Platform stand-in (Kingdee Cosmic): a field of an entity metadata. The type parameter is the
 * platform's (runtime property type), unused here.
 */
public class EntityItem<T> {

    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
