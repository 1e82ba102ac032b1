/*
 * Mutable query for following source bills down to their targets: the tenant code, account id and
 * entity key fix where the source bills live, and the list holds their ids.
 */
package kd.bos.entity.ctbotp.link;

import java.util.ArrayList;
import java.util.List;

/** Which source bills to find the target bills of. */
public class CtLkDownQueryArgs {
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    /**
     * Starts empty, not null, and a setter may swap in any list.
     */
    private List<Long> sBillIds = new ArrayList<>();

    public String getsTenantCode() { return sTenantCode; }
    public void setsTenantCode(String sTenantCode) { this.sTenantCode = sTenantCode; }
    public String getsAccountId() { return sAccountId; }
    public void setsAccountId(String sAccountId) { this.sAccountId = sAccountId; }
    public String getsEntityKey() { return sEntityKey; }
    public void setsEntityKey(String sEntityKey) { this.sEntityKey = sEntityKey; }
    public List<Long> getsBillIds() { return sBillIds; }
    public void setsBillIds(List<Long> sBillIds) { this.sBillIds = sBillIds; }
}
