// Stand-in for the host platform: the data model of a page: one data entity, a current row per entry; a changed value
// is told to the page's plug-ins (propertyChanged) and shown unless set between beginInit and endInit.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;

    public FormDataModel(FormView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
    }

    /** The head or entry type holding the property (an entry key is held by its parent). */
    private EntityType entityOf(String key) {
        DynamicProperty p = findProperty(key);
        if (p == null) {
            throw new KDBizException(type.getName() + " has no field " + key);
        }
        return (EntityType) p.getParent();
    }

    public DynamicProperty findProperty(String key) {
        for (EntityType entity : type.getAllEntities().values()) {
            DynamicProperty p = entity.getProperty(key);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int row) {
        EntityType entity = entityOf(key);
        if (entity == type) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entity.getName());
        int index = row < 0 ? getEntryCurrentRowIndex(entity.getName()) : row;
        return rows == null || index < 0 || index >= rows.size() ? null : rows.get(index);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        DynamicProperty p = owner.getDataEntityType().getProperty(key);
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = "".equals(value) ? null : BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) p).getBaseEntityId());
        }
        Object old = owner.get(key);
        owner.set(key, value);
        if (initializing) {
            view.unsent.add(key);
        } else {
            view.unsent.remove(key);
        }
        if (!initializing && !Objects.equals(old, owner.get(key))) {
            int index = row < 0 && owner != data ? getEntryCurrentRowIndex(entityOf(key).getName()) : row;
            view.firePropertyChanged(p, index);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // includeEntries is ignored in this stub, and the same entity comes back either way. On
        // the platform, true makes sure the entry rows are loaded into the entity that is
        // returned.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject owner = owner(entryKey, -1);
        return owner == null ? null : owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        // In this stub, adding a row tells the plug-ins nothing: no afterAddRow reaches them,
        // unlike the platform's model, which notifies its listeners after a row is added.
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        setEntryCurrentRowIndex(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
