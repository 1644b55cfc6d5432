package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Platform stand-in (Kingdee Cosmic): the type of a {@link kd.bos.dataentity.entity.DynamicObject},
 * built from the metadata. A loose type (an entity known only from data, or a query row) takes any
 * property that is set on it.
 */
public class DynamicObjectType {

    private final String name;
    private final boolean loose;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, false);
    }

    public DynamicObjectType(String name, boolean loose) {
        this.name = name;
        this.loose = loose;
    }

    public String getName() {
        return name;
    }

    public boolean isLoose() {
        return loose;
    }

    /** The property of that name, ignoring case; null if none. */
    public DynamicProperty getProperty(String propertyName) {
        return propertyName == null ? null : properties.get(propertyName.toLowerCase(Locale.ROOT));
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }

    public DynamicProperty addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
        return property;
    }
}
