package kd.bos.entity.ctbotp;

import java.util.LinkedHashMap;
import java.util.Map;

/** A target data center reached by a tenant path, with the target bills by entity number. */
public class CtDataCenter {
    private String accountId;
    private String tenantPathNumber;
    private Map<String, CtConvertBill> bills = new LinkedHashMap<>();

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getTenantPathNumber() { return tenantPathNumber; }
    public void setTenantPathNumber(String tenantPathNumber) { this.tenantPathNumber = tenantPathNumber; }
    public Map<String, CtConvertBill> getBills() { return bills; }
    public void setBills(Map<String, CtConvertBill> bills) { this.bills = bills; }
}
