/*
 * Mutable tally for a push: the number of source bills, an overall flag, three insertion-ordered
 * id sets for bills that reached each stage, and a map from each failed id to its message.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Push counts: source bills selected, ids that succeeded (saved, submitted, audited), failures. */
public class CtReportManager {
    private int sBillCounts;
    private boolean success;
    /**
     * Each set keeps an id once, in first-added order. Nothing ties the three sets to each other
     * or to sBillCounts.
     */
    private Set<Long> successIds = new LinkedHashSet<>();
    private Set<Long> submitSuccessIds = new LinkedHashSet<>();
    private Set<Long> auditSuccessIds = new LinkedHashSet<>();
    /**
     * A HashMap, so failures come back in no set order, and a second failure for the same id
     * replaces the first message.
     */
    private Map<Long, String> failIds = new HashMap<>();

    public int getsBillCounts() { return sBillCounts; }
    public void setsBillCounts(int sBillCounts) { this.sBillCounts = sBillCounts; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public Set<Long> getSuccessIds() { return successIds; }
    public void setSuccessIds(Set<Long> successIds) { this.successIds = successIds; }
    public Set<Long> getSubmitSuccessIds() { return submitSuccessIds; }
    public void setSubmitSuccessIds(Set<Long> submitSuccessIds) { this.submitSuccessIds = submitSuccessIds; }
    public Set<Long> getAuditSuccessIds() { return auditSuccessIds; }
    public void setAuditSuccessIds(Set<Long> auditSuccessIds) { this.auditSuccessIds = auditSuccessIds; }
    public Map<Long, String> getFailIds() { return failIds; }
    public void setFailIds(Map<Long, String> failIds) { this.failIds = failIds; }
}
