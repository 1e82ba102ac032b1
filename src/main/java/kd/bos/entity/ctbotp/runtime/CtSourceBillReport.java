/*
 * Mutable report of one source bill: id, number, success flag and failure text, plus row reports
 * for the link entity and, keyed by entity, for the other entities. getRowInfo picks the label
 * shown for the bill.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

/** Outcome of pushing one source bill, with its link-entity rows and rows of other entities. */
public class CtSourceBillReport {
    private Long billId;
    private String billNo;
    private boolean success;
    private String failMessage;
    private List<CtSourceRowReport> linkEntityRowReports = new ArrayList<>();
    /**
     * Keyed by entity key in insertion order. Each value is a list that callers create and fill.
     */
    private Map<String, List<CtSourceRowReport>> dependEntityRowReports = new LinkedHashMap<>();

    /** The text naming the bill in the report: its number, else its id. */
    @JSONField(serialize = false)
    public String getRowInfo() {
        // Falls back to the id when the number is null or empty. Bill 1001 with no number shows
        // "1001". With no id either it shows "null", because String.valueOf of a null Long gives
        // that text. Not serialized, so it is always worked out.
        return billNo == null || billNo.isEmpty() ? String.valueOf(billId) : billNo;
    }

    public Long getBillId() { return billId; }
    public void setBillId(Long billId) { this.billId = billId; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getFailMessage() { return failMessage; }
    public void setFailMessage(String failMessage) { this.failMessage = failMessage; }
    public List<CtSourceRowReport> getLinkEntityRowReports() { return linkEntityRowReports; }
    public void setLinkEntityRowReports(List<CtSourceRowReport> r) { this.linkEntityRowReports = r; }
    public Map<String, List<CtSourceRowReport>> getDependEntityRowReports() { return dependEntityRowReports; }
    public void setDependEntityRowReports(Map<String, List<CtSourceRowReport>> r) { this.dependEntityRowReports = r; }
}
