/*
 * Plain serializable record pairing a source bill with a target bill in another tenant. The
 * s-prefixed fields hold the source side's tenant code, account, entity key, entity name and bill
 * id. The t-prefixed fields hold the same for the target side, plus a tenant name. There are only
 * getters and setters; nothing is checked or defaulted, so any field may be null.
 */
package kd.bos.entity.botp.ctbotp;

import java.io.Serializable;

/** A source bill and a target bill of another tenant linked by a sync log. */
public class CtBotpLinkBill implements Serializable {
    /**
     * A fixed version id keeps serialized copies readable while the fields stay as they are.
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private String sEntityName;
    private Long sBillId;
    private String tTenantCode;
    private String tTenantName;
    private String tAccountId;
    private String tEntityKey;
    private String tEntityName;
    private Long tBillId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    /**
     * Names such as getsTenantCode keep the lowercase prefix so JavaBeans introspection reports
     * the property as sTenantCode; getSTenantCode would give STenantCode instead.
     */
    public String getsTenantCode() { return sTenantCode; }
    public void setsTenantCode(String sTenantCode) { this.sTenantCode = sTenantCode; }
    public String getsAccountId() { return sAccountId; }
    public void setsAccountId(String sAccountId) { this.sAccountId = sAccountId; }
    public String getsEntityKey() { return sEntityKey; }
    public void setsEntityKey(String sEntityKey) { this.sEntityKey = sEntityKey; }
    public String getsEntityName() { return sEntityName; }
    public void setsEntityName(String sEntityName) { this.sEntityName = sEntityName; }
    public Long getsBillId() { return sBillId; }
    public void setsBillId(Long sBillId) { this.sBillId = sBillId; }
    public String gettTenantCode() { return tTenantCode; }
    public void settTenantCode(String tTenantCode) { this.tTenantCode = tTenantCode; }
    public String gettTenantName() { return tTenantName; }
    public void settTenantName(String tTenantName) { this.tTenantName = tTenantName; }
    public String gettAccountId() { return tAccountId; }
    public void settAccountId(String tAccountId) { this.tAccountId = tAccountId; }
    public String gettEntityKey() { return tEntityKey; }
    public void settEntityKey(String tEntityKey) { this.tEntityKey = tEntityKey; }
    public String gettEntityName() { return tEntityName; }
    public void settEntityName(String tEntityName) { this.tEntityName = tEntityName; }
    public Long gettBillId() { return tBillId; }
    public void settBillId(Long tBillId) { this.tBillId = tBillId; }
}
