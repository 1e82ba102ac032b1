// Stand-in for the host platform: a long integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    @Override
    public Object newValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    @Override
    public String sqlType() {
        return "BIGINT";
    }
}
