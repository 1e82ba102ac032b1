// Stand-in for the host platform: the entity metadata. Reads every entity/<number>.json of the class path
// (directories only) once; a number without one falls back to the form definition form/<number>.json
// (its "entity" when it names one, else the type of its own fields).
package kd.bos.entity;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;

public class EntityMetadataCache {
    private static Map<String, JSONObject> definitions;
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** All entity definitions on the class path by number. */
    public static synchronized Map<String, JSONObject> getDefinitions() {
        if (definitions == null) {
            Map<String, JSONObject> defs = new LinkedHashMap<>();
            try {
                Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("entity");
                while (dirs.hasMoreElements()) {
                    URL url = dirs.nextElement();
                    File[] files = "file".equals(url.getProtocol()) ? new File(url.toURI()).listFiles() : null;
                    for (int i = 0; files != null && i < files.length; i++) {
                        if (files[i].getName().endsWith(".json")) {
                            JSONObject def = JSON.parseObject(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
                            defs.put(def.getString("number"), def);
                        }
                    }
                }
            } catch (java.io.IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException("cannot read the entity definitions", e);
            }
            definitions = defs;
        }
        return definitions;
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject def = getDefinitions().get(number);
            if (def == null) {
                def = FormMetadataCache.getFormDef(number);
                if (def != null && def.containsKey("entity")) {
                    return getDataEntityType(def.getString("entity"));
                }
            }
            if (def == null) {
                throw new KDBizException("Entity " + number + " does not exist.");
            }
            type = EntityTypeBuilder.build(def);
            TYPES.put(number, type);
        }
        return type;
    }
}
