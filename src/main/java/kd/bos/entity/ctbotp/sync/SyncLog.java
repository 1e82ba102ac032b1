/*
 * Flat mutable record of one bill synced between tenants, naming both sides by entity key, bill
 * id, tenant code and account id, plus the rule, sync type, a status string with its message, the
 * root job it ran under and the operating user. Every field is a wrapper or string with no default
 * and no check, so an unset field reads as null.
 */
package kd.bos.entity.ctbotp.sync;

/** One pushed bill: source and target bill, tenants, rule, status (with its message) and the job it belongs to. */
public class SyncLog {
    /**
     * The log's own id, apart from the source and target bill ids below.
     */
    private Long id;
    /**
     * Fields prefixed s describe the source side and t the target side. The accessors keep that
     * lowercase prefix, as in getsEntityKey and gettEntityKey, but getSbillId, getStenantCode and
     * getTtenantCode capitalize it.
     */
    private String sEntityKey;
    private String tEntityKey;
    private Long sbillId;
    private Long tbillId;
    private String stenantCode;
    private String sAccountId;
    private String ttenantCode;
    private String tAccountId;
    private String ruleId;
    private String syncType;
    private String status;
    private Long rootJobId;
    private Long opUser;
    private String message;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getsEntityKey() { return sEntityKey; }
    public void setsEntityKey(String sEntityKey) { this.sEntityKey = sEntityKey; }
    public String gettEntityKey() { return tEntityKey; }
    public void settEntityKey(String tEntityKey) { this.tEntityKey = tEntityKey; }
    public Long getSbillId() { return sbillId; }
    public void setSbillId(Long sbillId) { this.sbillId = sbillId; }
    public Long getTbillId() { return tbillId; }
    public void setTbillId(Long tbillId) { this.tbillId = tbillId; }
    public String getStenantCode() { return stenantCode; }
    public void setStenantCode(String stenantCode) { this.stenantCode = stenantCode; }
    public String getsAccountId() { return sAccountId; }
    public void setsAccountId(String sAccountId) { this.sAccountId = sAccountId; }
    public String getTtenantCode() { return ttenantCode; }
    public void setTtenantCode(String ttenantCode) { this.ttenantCode = ttenantCode; }
    public String gettAccountId() { return tAccountId; }
    public void settAccountId(String tAccountId) { this.tAccountId = tAccountId; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getSyncType() { return syncType; }
    public void setSyncType(String syncType) { this.syncType = syncType; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Long getRootJobId() { return rootJobId; }
    public void setRootJobId(Long rootJobId) { this.rootJobId = rootJobId; }
    public Long getOpUser() { return opUser; }
    public void setOpUser(Long opUser) { this.opUser = opUser; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
