// Stand-in for the host platform: names the classes a DcJsonSerializer document may hold at its root.
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Map;

public class DcBinder {
    private final Map<String, Class<?>> types = new HashMap<>();

    protected DcBinder(Class<?>... types) {
        for (Class<?> type : types) {
            this.types.put(type.getSimpleName(), type);
        }
    }

    public String bindToName(Class<?> type) {
        String name = type.getSimpleName();
        bindToType(name);
        return name;
    }

    public Class<?> bindToType(String name) {
        Class<?> type = types.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Type not bound: " + name);
        }
        return type;
    }
}
