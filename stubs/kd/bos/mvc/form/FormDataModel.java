package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.stub.Host;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): the data model of a form: one data object of the form's
 * entity type. setValue fires propertyChanged when the value changes (not inside beginInit/endInit).
 */
public class FormDataModel extends AbstractFormDataModel {

    private final FormView view;
    private MainEntityType type;
    private DynamicObject dataEntity;
    private boolean init;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    /** A new data object with the metadata's "defaults" ("@currentorg": the login org, "@currentuser": the user). */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        view.getMeta().getDefaults().forEach((field, value) -> {
            if (type.getProperty(field) != null) {
                dataEntity.set(field, "@currentorg".equals(value) ? RequestContext.get().getOrgId()
                        : "@currentuser".equals(value) ? RequestContext.get().getCurrUserId() : value);
            }
        });
    }

    /** The data object a plug-in made (createNewData). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The type a plug-in extended at run time (getEntityType). */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    /** Loads the stored row; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject stored = Store.load(type.getName(), pk);
        if (stored != null) {
            dataEntity = stored;
        }
        return stored != null;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        // the stand-in keeps no changed flag: closing asks nothing
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryKey, rows);
        view.fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        for (int i = 0; i < entry.size(); i++) {
            if (entry.get(i).containsProperty("seq")) {
                entry.get(i).set("seq", i + 1);
            }
        }
        if (view.getMeta().getControlType(entryKey) != null && view.getControl(entryKey) instanceof EntryGrid) {
            ((EntryGrid) view.getControl(entryKey)).rowsDeleted(sorted);
        }
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(this, entryKey, rows);
        view.fire(p -> p.afterDeleteRow(args));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        boolean wasInit = init;
        init = true;
        for (int i = 0; i < setter.getCount(); i++) {
            rows[i] = createNewEntryRow(entryKey);
            for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
                setValue(value.getKey(), value.getValue(), rows[i]);
            }
        }
        init = wasInit;
        return rows;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, which returns the same single data object
     * either way, unlike the platform model, where the flag decides whether the entry rows are
     * included in the data object returned.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The entry holding the field, null for a header field. */
    private DynamicProperty entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry() && (property.getEntryType().getProperty(key) != null || property.getName().equalsIgnoreCase(key))) {
                return property.getName().equalsIgnoreCase(key) ? null : property;
            }
        }
        boolean idOfBasedata = key.toLowerCase().endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) == null;
        return idOfBasedata ? entryOf(key.substring(0, key.length() - 3)) : null;
    }

    private DynamicObject target(DynamicProperty entry, int row) {
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry.getName());
        int index = row < 0 ? currentRows.getOrDefault(entry.getName().toLowerCase(), 0) : row;
        return index < rows.size() ? rows.get(index) : null;
    }

    /** The row a value is set on: 0 for a header field, the entry's current row when none is given. */
    private int rowIndex(DynamicProperty entry, int row) {
        return entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
    }

    /** The property of a header field or of a field of an entry, null if none. */
    public DynamicProperty getProperty(String key) {
        if (type.getProperty(key) != null) {
            return type.getProperty(key);
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry() && property.getEntryType().getProperty(key) != null) {
                return property.getEntryType().getProperty(key);
            }
        }
        return null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(), 0);
    }

    /** The entry's current row (the row last clicked). */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
        currentRows.remove(entryKey.toLowerCase());
        if (view.getMeta().getControlType(entryKey) != null && view.getControl(entryKey) instanceof EntryGrid) {
            ((EntryGrid) view.getControl(entryKey)).select(new int[0]);
        }
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(entryOf(key), row);
        return target == null ? null : target.get(key);
    }

    /**
     * The user types a value (a row typed in becomes the entry's current row): beforePropertyChanged, then setValue;
     * both events get the value as the field reads it (a basedata field the referenced object).
     */
    public void setValueByUser(String key, Object value, int row) {
        DynamicProperty entry = entryOf(key);
        DynamicObject target = target(entry, row);
        if (target == null) {
            throw new IndexOutOfBoundsException(key + " has no row " + row);
        }
        if (entry != null && row >= 0) {
            setEntryCurrentRowIndex(entry.getName(), row);
        }
        DynamicProperty property = target.getDataEntityType().getProperty(key);
        Object newValue = property == null ? value : property.convert(value);
        if (property != null && property.isBasedata() && newValue != null && !(newValue instanceof DynamicObject)) {
            newValue = Store.loadReference(property.getRefEntity(), newValue);
        }
        ChangeData change = new ChangeData(target, rowIndex(entry, row), target.get(key), newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{change});
        view.fire(p -> p.beforePropertyChanged(args));
        setValue(key, value, row);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty entry = entryOf(key);
        DynamicObject target = target(entry, row);
        if (target == null) {
            throw new IndexOutOfBoundsException(key + " has no row " + row);
        }
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (Query.compare(oldValue, "=", newValue) && (oldValue == null) == (newValue == null)) {
            return;
        }
        int rowIndex = rowIndex(entry, row);
        Host.print(view, "setValue " + key + (entry == null ? "" : "[" + rowIndex + "]") + " = " + Host.fmt(newValue));
        if (!init) {
            DynamicProperty property = target.getDataEntityType().getProperty(key);
            ChangeData change = new ChangeData(target, rowIndex, oldValue, newValue);
            PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{change});
            view.fire(p -> p.propertyChanged(args));
        }
    }
}
