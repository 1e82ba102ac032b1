// Stand-in for the host platform: loads whole data entities (entries, base data, multi-language values)
// through the ORM; the select lists only narrow the host's loading, here all fields are loaded.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.create().load(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pkValues, DynamicObjectType type) {
        return ORM.create().load((EntityType) type, new QFilter[]{new QFilter(type.getPrimaryKey().getName(), "in", pkValues)}, null);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, null, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(Object pkValue, String entityName) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject[] objs = load(new Object[]{pkValue}, type);
        return objs.length == 0 ? null : objs[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    /**
     * Each call loads afresh through the ORM and this stub keeps no cache, so data saved since an
     * earlier call is always seen. The host's cached load can return data that was cached earlier.
     */
    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : ORM.create().load((EntityType) type, filters, null)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pkValue, String entityName, String selectProperties) {
        return loadSingle(pkValue, entityName);
    }
}
