package kd.bos.entity.ctbotp.apiparam;

import java.util.ArrayList;
import java.util.List;

/** GETAUTOMATCHFIELDS request: the properties of these field keys of an entity. */
public class CtAutoMatchFieldsReq {
    private String entityNumber;
    private List<String> fieldKeys = new ArrayList<>();

    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public List<String> getFieldKeys() { return fieldKeys; }
    public void setFieldKeys(List<String> fieldKeys) { this.fieldKeys = fieldKeys; }
}
