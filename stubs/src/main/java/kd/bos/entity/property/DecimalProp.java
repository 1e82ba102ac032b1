// Stand-in for the host platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    @Override
    public Object newValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
    }

    @Override
    public String sqlType() {
        return "DECIMAL(23,10)";
    }
}
