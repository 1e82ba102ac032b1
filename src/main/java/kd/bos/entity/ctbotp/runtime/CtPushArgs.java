/*
 * Mutable request for one push: source and target entity numbers, target tenant and account, rule
 * id, sync type, the triggering operation, the selected source rows, trial settings, a root job
 * id, an async flag and free custom parameters. copyAndSet builds a sibling request for a chosen
 * set of rows and keeps every other setting.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

/** What to push: the source bills, the rule and the target tenant, and how. */
public class CtPushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String tTenantCode;
    private String tAccountId;
    private String ruleId;
    private String syncType;
    private String sourceOperate;
    /**
     * Starts empty; copyAndSet replaces it with its own copy of the given rows.
     */
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private boolean isTry;
    private Long tryUser;
    /**
     * The only flag that starts true, so it stays on unless a caller turns it off.
     */
    private boolean checkPushAgain = true;
    private Long rootJobId;
    private boolean async;
    /**
     * Holds page options among others; CtPush.addPushByBillOption copies the page's ctbotp_*
     * parameters in here.
     */
    private Map<String, Object> customParams = new HashMap<>();

    /** A copy of args pushing only the given rows. */
    public static CtPushArgs copyAndSet(CtPushArgs args, List<ListSelectedRow> rows) {
        // Every field is copied by hand, so a field added to this class must be added here too, or
        // copies lose it. A null args, a null rows list or a null customParams in args throws
        // NullPointerException.
        CtPushArgs copy = new CtPushArgs();
        copy.sourceEntityNumber = args.sourceEntityNumber;
        copy.targetEntityNumber = args.targetEntityNumber;
        copy.tTenantCode = args.tTenantCode;
        copy.tAccountId = args.tAccountId;
        copy.ruleId = args.ruleId;
        copy.syncType = args.syncType;
        copy.sourceOperate = args.sourceOperate;
        // A new list, so later adds or removes on either list do not reach the other; the row
        // objects themselves are shared.
        copy.selectedRows = new ArrayList<>(rows);
        copy.isTry = args.isTry;
        copy.tryUser = args.tryUser;
        copy.checkPushAgain = args.checkPushAgain;
        copy.rootJobId = args.rootJobId;
        copy.async = args.async;
        // Copied one level deep: the new map is separate, but any mutable values inside it are
        // shared with the original.
        copy.customParams = new HashMap<>(args.customParams);
        return copy;
    }

    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public void setSourceEntityNumber(String sourceEntityNumber) { this.sourceEntityNumber = sourceEntityNumber; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public void setTargetEntityNumber(String targetEntityNumber) { this.targetEntityNumber = targetEntityNumber; }
    public String gettTenantCode() { return tTenantCode; }
    public void settTenantCode(String tTenantCode) { this.tTenantCode = tTenantCode; }
    public String gettAccountId() { return tAccountId; }
    public void settAccountId(String tAccountId) { this.tAccountId = tAccountId; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getSyncType() { return syncType; }
    public void setSyncType(String syncType) { this.syncType = syncType; }
    public String getSourceOperate() { return sourceOperate; }
    public void setSourceOperate(String sourceOperate) { this.sourceOperate = sourceOperate; }
    public List<ListSelectedRow> getSelectedRows() { return selectedRows; }
    public void setSelectedRows(List<ListSelectedRow> selectedRows) { this.selectedRows = selectedRows; }
    public boolean isTry() { return isTry; }
    public void setTry(boolean isTry) { this.isTry = isTry; }
    public Long getTryUser() { return tryUser; }
    public void setTryUser(Long tryUser) { this.tryUser = tryUser; }
    public boolean isCheckPushAgain() { return checkPushAgain; }
    public void setCheckPushAgain(boolean checkPushAgain) { this.checkPushAgain = checkPushAgain; }
    public Long getRootJobId() { return rootJobId; }
    public void setRootJobId(Long rootJobId) { this.rootJobId = rootJobId; }
    public boolean isAsync() { return async; }
    public void setAsync(boolean async) { this.async = async; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams; }
}
