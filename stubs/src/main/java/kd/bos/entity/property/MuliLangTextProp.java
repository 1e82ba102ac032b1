// Stand-in for the host platform: a multi-language text field; its values live in the <table>_L table.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    @Override
    public Object newValue() {
        return new OrmLocaleValue();
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                v.setItem(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        } else {
            v.setLocaleValue(value.toString());
        }
        return v;
    }

    /** No column in the main table: the values are rows of <table>_L. */
    @Override
    public String sqlType() {
        return null;
    }
}
