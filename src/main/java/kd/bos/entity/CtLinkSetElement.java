package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.CRPlugin;

/**
 * The cross-tenant link settings of a bill: the tracker table that records which rule version made
 * each target bill, and the convert plug-ins every rule of the bill runs.
 */
public class CtLinkSetElement {
    private String ctTrackerTable;
    private List<CRPlugin> convRulePlugIns = new ArrayList<>();

    public String getCtTrackerTable() { return ctTrackerTable; }
    public void setCtTrackerTable(String ctTrackerTable) { this.ctTrackerTable = ctTrackerTable; }
    public List<CRPlugin> getConvRulePlugIns() { return convRulePlugIns; }
    public void setConvRulePlugIns(List<CRPlugin> convRulePlugIns) { this.convRulePlugIns = convRulePlugIns; }
}
