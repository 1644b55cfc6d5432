package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): a data object of a {@link DynamicObjectType}. Property names
 * match ignoring case; typed getters convert leniently; a basedata field holds the referenced
 * object (set by id or object, {@code X_id} reads and writes the id); dotted paths navigate.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    /** An object of no entity (a placeholder until a real one is assigned). */
    public DynamicObject() {
        this(new DynamicObjectType(null));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            values.put(key(property.getName()), property.defaultValue(this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        String key = key(name);
        DynamicProperty property = type.getProperty(key);
        if (property != null) {
            return read(property);
        }
        if (key.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(key.substring(0, key.length() - 3));
            if (ref != null && ref.isBasedata()) {
                Object raw = values.get(key(ref.getName()));
                Object id = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
                return id == null ? 0L : id;
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0 && type.getProperty(key.substring(0, dot)) != null) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return head instanceof String ? head : null;
        }
        if (type.isLoose()) {
            return values.get(key);
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    public void set(String name, Object value) {
        String key = key(name);
        DynamicProperty property = type.getProperty(key);
        if (property == null && key.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(key.substring(0, key.length() - 3));
            if (ref != null && ref.isBasedata()) {
                property = ref;
            }
        }
        if (property == null) {
            if (!type.isLoose()) {
                throw new IllegalArgumentException(type.getName() + " has no property " + name);
            }
            property = type.addProperty(new DynamicProperty(name, "object", null));
        }
        values.put(key(property.getName()), property.convert(value));
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private Object read(DynamicProperty property) {
        String key = key(property.getName());
        Object raw = values.get(key);
        if (property.isBasedata() && raw != null && !(raw instanceof DynamicObject)) {
            DynamicObject referenced = Store.loadReference(property.getRefEntity(), raw);
            if (referenced == null) {
                return null;
            }
            raw = referenced;
            values.put(key, raw);
        }
        if (property.isEntry() && raw == null) {
            raw = property.defaultValue(this);
            values.put(key, raw);
        }
        return raw;
    }

    /** The value as stored, a basedata field as the referenced id (used by the data store). */
    public Object getRaw(String name) {
        Object raw = values.get(key(name));
        return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String name) {
        return DynamicProperty.toDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return DynamicProperty.toDecimal(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicProperty.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection();
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
