// Stand-in for the host platform: the form metadata: reads the form definitions form/<formId>.json of the class path.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class FormMetadataCache {
    private static final Map<String, JSONObject> DEFS = new ConcurrentHashMap<>();

    /** The definition of a form, null when there is none. */
    public static JSONObject getFormDef(String formId) {
        if (formId == null) {
            return null;
        }
        JSONObject def = DEFS.get(formId);
        if (def == null) {
            try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream("form/" + formId + ".json")) {
                if (in == null) {
                    return null;
                }
                def = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            DEFS.put(formId, def);
        }
        return def;
    }

    /** Only the binder map (field key in lower case -> keys of its controls) is kept per form. */
    public static Object getControl(String formId, String key) {
        if (!"_bindermap_".equals(key)) {
            return null;
        }
        Map<String, List<String>> map = new HashMap<>();
        for (EntityType entity : EntityMetadataCache.getDataEntityType(formId).getAllEntities().values()) {
            for (DynamicProperty p : entity.getProperties()) {
                map.put(p.getName().toLowerCase(), Collections.singletonList(p.getName()));
            }
        }
        return new BinderMap(map);
    }
}
