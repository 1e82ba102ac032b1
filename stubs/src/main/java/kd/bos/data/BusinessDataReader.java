// Stand-in for the host platform: loads beans of an entity type whose definition names a Java "class";
// each field value goes to the bean property of the same name (base data as its pk).
package kd.bos.data;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    public static Object[] load(Object[] pkValues, IDataEntityType type) {
        MainEntityType t = (MainEntityType) type;
        DynamicObject[] objs = ORM.create().load(t, new QFilter[]{new QFilter(t.getPrimaryKey().getName(), "in", pkValues)}, null);
        Object[] beans = new Object[objs.length];
        try {
            Class<?> beanClass = Class.forName(t.getDefinition().getString("class"));
            for (int i = 0; i < objs.length; i++) {
                JSONObject values = new JSONObject();
                for (DynamicProperty p : t.getProperties()) {
                    Object v = objs[i].get(p.getName());
                    values.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                beans[i] = values.toJavaObject(beanClass);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return beans;
    }
}
