package kd.bos.entity.ctbotp.syncdata;

import java.util.HashSet;
import java.util.Set;

/** SYNCRULE reply: whether the rules were stored, and the version ids stored. */
public class SyncRuleResult {
    private boolean success;
    private Set<Long> verIds = new HashSet<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public Set<Long> getVerIds() { return verIds; }
    public void setVerIds(Set<Long> verIds) { this.verIds = verIds; }
}
