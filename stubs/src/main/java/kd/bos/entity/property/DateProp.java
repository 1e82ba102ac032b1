// Stand-in for the host platform: a date field.
package kd.bos.entity.property;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    @Override
    public Object convert(Object value) {
        return value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
    }

    @Override
    public String sqlType() {
        return "TIMESTAMP";
    }

    @Override
    public Object toDb(Object value) {
        return value instanceof Date ? new Timestamp(((Date) value).getTime()) : value;
    }
}
