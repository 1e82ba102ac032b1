// Stand-in for the host platform: an entry (the collection of rows of an EntryType).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        super(itemType.getName(), null);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    @Override
    public Object newValue() {
        return new DynamicObjectCollection(itemType);
    }
}
