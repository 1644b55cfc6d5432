package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): an entity (main entity or entry) of an entity metadata,
 * with its fields. The type parameters are the platform's (runtime type, item type), unused here.
 */
public class Entity<T, I> {

    private final String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public Entity(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
