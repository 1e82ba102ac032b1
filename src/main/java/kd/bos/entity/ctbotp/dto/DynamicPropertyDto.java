package kd.bos.entity.ctbotp.dto;

/**
 * A field of a remote entity: key, caption, property type (class name), the "|"-joined keys of
 * the entities holding it and, for base data, the referenced entity.
 */
public class DynamicPropertyDto {
    private String name;
    private String displayName;
    private String propType;
    private String entityKeys;
    private String baseEntityNumber;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getPropType() { return propType; }
    public void setPropType(String propType) { this.propType = propType; }
    public String getEntityKeys() { return entityKeys; }
    public void setEntityKeys(String entityKeys) { this.entityKeys = entityKeys; }
    public String getBaseEntityNumber() { return baseEntityNumber; }
    public void setBaseEntityNumber(String baseEntityNumber) { this.baseEntityNumber = baseEntityNumber; }
}
