/*
 * Plain mutable holder of an offered rule's id, display name and sync type string. No field is
 * checked, and each is null until set.
 */
package kd.bos.entity.ctbotp.runtime;

/** A rule offered for pushing a bill. */
public class CtConvertOpRule {
    private String ruleId;
    private String ruleName;
    private String syncType;

    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getRuleName() { return ruleName; }
    public void setRuleName(String ruleName) { this.ruleName = ruleName; }
    public String getSyncType() { return syncType; }
    public void setSyncType(String syncType) { this.syncType = syncType; }
}
