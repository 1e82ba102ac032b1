/*
 * Plain holder of six link keys, three per side, kept in matching pairs: each source property has
 * a target property of the same shape. All six start null, and nothing here checks them or how
 * they relate.
 */
package kd.bos.entity.ctbotp;

/**
 * Where the source and target bills record the link: entry key, "|"-joined entity keys and
 * sub-entry key of each side.
 */
public class CtLinkEntityPolicy {
    private String sourceEntryKey;
    /**
     * Several entity keys are held as one string rather than a list, e.g. "a|b" for two entities.
     */
    private String sourceEntityKeys;
    private String sourceSubEntryKey;
    private String targetEntryKey;
    /**
     * Uses the same "|"-joined form as sourceEntityKeys, for the target bill.
     */
    private String targetEntityKeys;
    private String targetSubEntryKey;

    public String getSourceEntryKey() { return sourceEntryKey; }
    public void setSourceEntryKey(String sourceEntryKey) { this.sourceEntryKey = sourceEntryKey; }
    public String getSourceEntityKeys() { return sourceEntityKeys; }
    public void setSourceEntityKeys(String sourceEntityKeys) { this.sourceEntityKeys = sourceEntityKeys; }
    public String getSourceSubEntryKey() { return sourceSubEntryKey; }
    public void setSourceSubEntryKey(String sourceSubEntryKey) { this.sourceSubEntryKey = sourceSubEntryKey; }
    public String getTargetEntryKey() { return targetEntryKey; }
    public void setTargetEntryKey(String targetEntryKey) { this.targetEntryKey = targetEntryKey; }
    public String getTargetEntityKeys() { return targetEntityKeys; }
    public void setTargetEntityKeys(String targetEntityKeys) { this.targetEntityKeys = targetEntityKeys; }
    public String getTargetSubEntryKey() { return targetSubEntryKey; }
    public void setTargetSubEntryKey(String targetSubEntryKey) { this.targetSubEntryKey = targetSubEntryKey; }
}
