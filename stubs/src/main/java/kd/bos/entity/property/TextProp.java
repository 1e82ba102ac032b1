// Stand-in for the host platform: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    @Override
    public Object newValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }

    @Override
    public String sqlType() {
        return "VARCHAR";
    }
}
