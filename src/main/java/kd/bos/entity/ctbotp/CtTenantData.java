package kd.bos.entity.ctbotp;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a tenant can push: its data centers by account id, and the same by tenant path number. */
public class CtTenantData {
    private String tenantId;
    private Map<String, CtDataCenter> dataCenter = new LinkedHashMap<>();
    private Map<String, CtDataCenter> tenantPath = new LinkedHashMap<>();

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public Map<String, CtDataCenter> getDataCenter() { return dataCenter; }
    public void setDataCenter(Map<String, CtDataCenter> dataCenter) { this.dataCenter = dataCenter; }
    public Map<String, CtDataCenter> getTenantPath() { return tenantPath; }
    public void setTenantPath(Map<String, CtDataCenter> tenantPath) { this.tenantPath = tenantPath; }
}
