// Stand-in for the host platform: JSON serializer of data entities, {"<bound type name>": {...}} (fastjson).
package kd.bos.dataentity.serialization;

import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.LocaleString;

public class DcJsonSerializer {
    /** Reads a LocaleString written in full (an object of languages) or as one text. */
    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        CONFIG.putDeserializer(LocaleString.class, new ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                Object v = parser.parse();
                if (v == null || v instanceof String) {
                    return v == null ? null : (T) new LocaleString((String) v);
                }
                LocaleString s = new LocaleString();
                for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                    s.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                }
                return (T) s;
            }

            @Override
            public int getFastMatchToken() {
                return JSONToken.LBRACE;
            }
        });
    }

    private final DcBinder binder;
    private boolean localeValueFull = true;

    public DcJsonSerializer(DcBinder binder) {
        this.binder = binder;
    }

    /** Full: every language of a LocaleString is written; otherwise only the current one, as text. */
    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    /** baseObj (a base to write the differences against) is not supported; callers pass null. */
    public String serializeToString(Object obj, Object baseObj) {
        ValueFilter filter = (o, name, v) -> !localeValueFull && v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
        return "{" + JSON.toJSONString(binder.bindToName(obj.getClass())) + ":" + JSON.toJSONString(obj, filter) + "}";
    }

    /** baseObj (an object to fill) is not supported; callers pass null. */
    public Object deserializeFromString(String json, Object baseObj) {
        JSONObject doc = JSON.parseObject(json);
        String name = doc.keySet().iterator().next();
        return JSON.parseObject(doc.getString(name), binder.bindToType(name), CONFIG);
    }
}
