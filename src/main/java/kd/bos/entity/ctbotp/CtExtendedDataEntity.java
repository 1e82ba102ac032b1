package kd.bos.entity.ctbotp;

import java.util.HashMap;
import java.util.Map;

/** A CtDataEntity with named side values for plug-ins, e.g. "ConvertSource" (the source rows). */
public class CtExtendedDataEntity {
    private final CtDataEntity ctDataEntity;
    private final Map<String, Object> values = new HashMap<>();

    public CtExtendedDataEntity(CtDataEntity ctDataEntity) {
        this.ctDataEntity = ctDataEntity;
    }

    public CtDataEntity getCtDataEntity() {
        return ctDataEntity;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
