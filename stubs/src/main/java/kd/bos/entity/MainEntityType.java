// Stand-in for the host platform: the main entity type of a bill, base data or plain entity,
// built by EntityTypeBuilder from its JSON definition.
package kd.bos.entity;

import java.util.Collection;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MainEntityType extends EntityType {
    private JSONObject definition;

    public JSONObject getDefinition() {
        return definition;
    }

    void setDefinition(JSONObject definition) {
        this.definition = definition;
    }

    public String getBizAppNumber() {
        return definition.getString("app");
    }

    public String getDBRouteKey() {
        return definition.getString("app");
    }

    /** A type with only the named fields (and the primary key) of the head. */
    public MainEntityType getSubEntityType(Collection<String> names) {
        JSONObject def = definition.clone();
        JSONArray fields = new JSONArray();
        for (Object f : definition.getJSONArray("fields")) {
            if (names.contains(((JSONObject) f).getString("name"))) {
                fields.add(f);
            }
        }
        def.put("fields", fields);
        def.remove("entries");
        return EntityTypeBuilder.build(def);
    }
}
