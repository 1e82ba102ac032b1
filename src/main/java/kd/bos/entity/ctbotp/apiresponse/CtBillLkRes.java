/*
 * One response row naming a target bill by tenant code, account id, entity key and bill id.
 */
package kd.bos.entity.ctbotp.apiresponse;

/** A target bill linked to a queried source bill. */
public class CtBillLkRes {
    /**
     * The t prefix marks target values. The accessors keep the lower-case t after get and set,
     * e.g. gettTenantCode, so callers must use these exact names.
     */
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    /**
     * Boxed Long, so a row can carry a null bill id, unlike a primitive long.
     */
    private Long tBillId;

    public String gettTenantCode() { return tTenantCode; }
    public void settTenantCode(String tTenantCode) { this.tTenantCode = tTenantCode; }
    public String gettAccountId() { return tAccountId; }
    public void settAccountId(String tAccountId) { this.tAccountId = tAccountId; }
    public String gettEntityKey() { return tEntityKey; }
    public void settEntityKey(String tEntityKey) { this.tEntityKey = tEntityKey; }
    public Long gettBillId() { return tBillId; }
    public void settBillId(Long tBillId) { this.tBillId = tBillId; }
}
