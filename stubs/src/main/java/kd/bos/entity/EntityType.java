// Stand-in for the host platform: an entity (the bill head or an entry) with its table.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    /** This entity and all its entries (nested ones too) by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.putAll(((EntryProp) p).getItemType().getAllEntities());
            }
        }
        return all;
    }
}
