// Stand-in for the host platform: the entity type a Java bean class is stored by (the entity definition
// whose "class" names it).
package kd.bos.dataentity.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> beanClass) {
        for (JSONObject def : EntityMetadataCache.getDefinitions().values()) {
            if (beanClass.getName().equals(def.getString("class"))) {
                return EntityMetadataCache.getDataEntityType(def.getString("number"));
            }
        }
        throw new KDBizException("No entity stores " + beanClass.getName());
    }
}
