/*
 * Immutable value naming one bill of another tenant by tenant code, account id, entity key and
 * bill id. All four are set once in the constructor with no checks, so any may be null.
 */
package kd.bos.entity.ctbotp.look;

/** The bill of another tenant that a look-up URL opens. */
public class LookCreateUrlArg {
    private final String tenantCode;
    private final String accountId;
    private final String entityKey;
    private final Long billId;

    public LookCreateUrlArg(String tenantCode, String accountId, String entityKey, Long billId) {
        this.tenantCode = tenantCode;
        this.accountId = accountId;
        this.entityKey = entityKey;
        this.billId = billId;
    }

    public String getTenantCode() { return tenantCode; }
    public String getAccountId() { return accountId; }
    public String getEntityKey() { return entityKey; }
    public Long getBillId() { return billId; }
}
