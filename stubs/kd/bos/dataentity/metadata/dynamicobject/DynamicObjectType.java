package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Platform stand-in (Kingdee Cosmic): the type of a {@link kd.bos.dataentity.entity.DynamicObject},
 * built from the metadata, with its physical table ({@code alias}). A loose type (an entity known
 * only from data, or a query row) takes any property that is set on it.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {

    private final String name;
    private final boolean loose;
    private Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String alias;
    private String dbRouteKey;
    private IDataEntityType parent;

    public DynamicObjectType(String name) {
        this(name, false);
    }

    public DynamicObjectType(String name, boolean loose) {
        this.name = name;
        this.loose = loose;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The name the type is known by in forms (the entity's or entry's key). */
    public String getExtendName() {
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
        property.setParent(this);
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
        return property;
    }

    /** The physical table. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** A copy whose properties and entry types can be changed without changing this one. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new LinkedHashMap<>();
        for (DynamicProperty property : properties.values()) {
            DynamicProperty p = (DynamicProperty) property.clone();
            if (p.isEntry()) {
                DynamicObjectType entryType = (DynamicObjectType) p.getEntryType().clone();
                entryType.setParent(copy);
                p.setEntryType(entryType);
            }
            copy.addProperty(p);
        }
        return copy;
    }
}
