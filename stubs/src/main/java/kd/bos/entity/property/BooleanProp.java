// Stand-in for the host platform: a check box field, stored as '1'/'0'.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    @Override
    public Object newValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String sqlType() {
        return "CHAR(1)";
    }

    @Override
    public Object toDb(Object value) {
        return value == null ? null : Boolean.TRUE.equals(convert(value)) ? "1" : "0";
    }
}
