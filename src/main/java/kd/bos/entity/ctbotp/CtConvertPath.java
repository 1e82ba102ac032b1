/*
 * Flat record of one source-to-target bill pair, with no logic. For each side it keeps the entity
 * number and name, the business app name and id, and the tenant and account, plus one more
 * bizAppId that is not split by side. Every field is a String with no default, so each is null
 * until set.
 */
package kd.bos.entity.ctbotp;

/** A source bill to target bill pair that has rules, with its apps and tenants. */
public class CtConvertPath {
    /**
     * Entity numbers identify the bills; the name fields are display text kept beside them.
     */
    private String sourceEntityNumber;
    private String sourceEntityName;
    private String sourceBizAppName;
    private String sourceBizAppId;
    private String targetEntityNumber;
    private String targetEntityName;
    private String targetBizAppName;
    private String targetBizAppId;
    /**
     * Kept apart from sourceBizAppId and targetBizAppId; nothing in this class ties its value to
     * either side.
     */
    private String bizAppId;
    /**
     * A tenant and account pair is what CtGetMainEntityTypeUtil.getMainEntityType takes to fetch a
     * side's entity metadata remotely, so these four fields locate each bill's tenant data.
     */
    private String sourceTenant;
    private String sourceAccountId;
    private String targetTenant;
    private String targetAccountId;

    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public void setSourceEntityNumber(String sourceEntityNumber) { this.sourceEntityNumber = sourceEntityNumber; }
    public String getSourceEntityName() { return sourceEntityName; }
    public void setSourceEntityName(String sourceEntityName) { this.sourceEntityName = sourceEntityName; }
    public String getSourceBizAppName() { return sourceBizAppName; }
    public void setSourceBizAppName(String sourceBizAppName) { this.sourceBizAppName = sourceBizAppName; }
    public String getSourceBizAppId() { return sourceBizAppId; }
    public void setSourceBizAppId(String sourceBizAppId) { this.sourceBizAppId = sourceBizAppId; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public void setTargetEntityNumber(String targetEntityNumber) { this.targetEntityNumber = targetEntityNumber; }
    public String getTargetEntityName() { return targetEntityName; }
    public void setTargetEntityName(String targetEntityName) { this.targetEntityName = targetEntityName; }
    public String getTargetBizAppName() { return targetBizAppName; }
    public void setTargetBizAppName(String targetBizAppName) { this.targetBizAppName = targetBizAppName; }
    public String getTargetBizAppId() { return targetBizAppId; }
    public void setTargetBizAppId(String targetBizAppId) { this.targetBizAppId = targetBizAppId; }
    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
    public String getSourceTenant() { return sourceTenant; }
    public void setSourceTenant(String sourceTenant) { this.sourceTenant = sourceTenant; }
    public String getSourceAccountId() { return sourceAccountId; }
    public void setSourceAccountId(String sourceAccountId) { this.sourceAccountId = sourceAccountId; }
    public String getTargetTenant() { return targetTenant; }
    public void setTargetTenant(String targetTenant) { this.targetTenant = targetTenant; }
    public String getTargetAccountId() { return targetAccountId; }
    public void setTargetAccountId(String targetAccountId) { this.targetAccountId = targetAccountId; }
}
