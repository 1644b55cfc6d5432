package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): a property of a {@link DynamicObjectType}, typed by the
 * metadata's field type (text, integer, long, decimal, boolean, date, combo, basedata:ENTITY,
 * entry...). It converts what is set into the value the platform would hold.
 */
public class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;
    private final String kind;
    private String refEntity;
    private DynamicObjectType entryType;
    private String alias;
    private LocaleString displayName;
    private String tableGroup;

    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The physical column (or table, for a mul-basedata field). */
    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    @Override
    public boolean isDbIgnore() {
        return false;
    }

    /** The property's value in a data object. */
    public Object getValue(DynamicObject owner) {
        return owner.get(name);
    }

    /** The type the property belongs to. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** Field type of the metadata: text, integer, decimal, basedata, entry, object (untyped)... */
    public String getKind() {
        return kind;
    }

    /** Entity a basedata field refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public Object defaultValue(DynamicObject owner) {
        switch (kind) {
            case "text": case "combo": case "multilang":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
                return new DynamicObjectCollection(entryType, owner);
            default:
                return null;
        }
    }

    /** The value held when {@code value} is set: a number as text reads as a number, a Long in text as String... */
    public Object convert(Object value) {
        switch (kind) {
            case "text": case "combo": case "multilang":
                if (value == null || value instanceof String) {
                    return value;
                }
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
            case "integer":
                return toDecimal(value).intValue();
            case "long":
                return toDecimal(value).longValue();
            case "decimal":
                return toDecimal(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            case "basedata":
                if (value instanceof DynamicObject || value == null) {
                    return value;
                }
                Object id = Store.normalizeId(value);
                return id == null ? null : id;
            default:
                return value;
        }
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? (s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd";
        try {
            if (!Character.isDigit(s.charAt(0))) {
                // a date's own text (Date.toString), as getString gives it
                return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US).parse(s);
            }
            return new SimpleDateFormat(pattern).parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
