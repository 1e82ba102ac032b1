/*
 * A request body with three strings, all null until set.
 */
package kd.bos.entity.ctbotp.apiparam;

/** GETFIELDCAPTION request: the caption of a field of an entity in a language. */
public class CtFieldCaptionReq {
    /**
     * Entity number of the entity that owns the field.
     */
    private String sourceEntityNumber;
    private String fieldPropName;
    /**
     * The language id; the property is named localId here, while CtMainEntityTypeReq uses
     * localeId.
     */
    private String localId;

    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public void setSourceEntityNumber(String sourceEntityNumber) { this.sourceEntityNumber = sourceEntityNumber; }
    public String getFieldPropName() { return fieldPropName; }
    public void setFieldPropName(String fieldPropName) { this.fieldPropName = fieldPropName; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
}
