/*
 * Gathers what a push reports back: where the bills went, overall success and message, start and
 * finish times, the counts kept by a CtReportManager, per-source-bill reports, the ids and objects
 * of the target bills made, and the source sync logs. Every collection and the reporter start
 * non-null and empty, so callers fill them in place through the getters. Setters can replace them
 * outright.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.sync.SyncLog;

/** Result of a push: where it went, the reports, target bill ids, source sync logs and times. */
public class CtConvertOperationResult {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String targetTenantCode;
    private String targetAccountId;
    private boolean success;
    private String message;
    private Date startTime;
    private Date finishedTime;
    /**
     * Created with the result, so getReporter returns null only after setReporter is given null.
     */
    private CtReportManager reporter = new CtReportManager();
    private List<CtSourceBillReport> billReports = new ArrayList<>();
    /**
     * A LinkedHashSet keeps each target id once, in first-added order.
     */
    private Set<Long> targetBillIds = new LinkedHashSet<>();
    /**
     * Held apart from targetBillIds, and nothing here keeps the two in step.
     */
    private List<CtDataEntity> targetCtDataObjects = new ArrayList<>();
    private List<SyncLog> sSyncLogs = new ArrayList<>();

    /** Whole seconds from start to finish (0 until both are known). */
    @JSONField(serialize = false)
    public long getRunSecond() {
        // Left out of JSON, so it is always worked out and never stored. Example: a start at 10
        // 000 ms and a finish at 12 999 ms give 2999 / 1000 = 2, because integer division
        // truncates. A finish before the start gives zero or a negative count.
        return startTime == null || finishedTime == null ? 0 : (finishedTime.getTime() - startTime.getTime()) / 1000;
    }

    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public void setSourceEntityNumber(String sourceEntityNumber) { this.sourceEntityNumber = sourceEntityNumber; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public void setTargetEntityNumber(String targetEntityNumber) { this.targetEntityNumber = targetEntityNumber; }
    public String getTargetTenantCode() { return targetTenantCode; }
    public void setTargetTenantCode(String targetTenantCode) { this.targetTenantCode = targetTenantCode; }
    public String getTargetAccountId() { return targetAccountId; }
    public void setTargetAccountId(String targetAccountId) { this.targetAccountId = targetAccountId; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getFinishedTime() { return finishedTime; }
    public void setFinishedTime(Date finishedTime) { this.finishedTime = finishedTime; }
    public CtReportManager getReporter() { return reporter; }
    public void setReporter(CtReportManager reporter) { this.reporter = reporter; }
    public List<CtSourceBillReport> getBillReports() { return billReports; }
    public void setBillReports(List<CtSourceBillReport> billReports) { this.billReports = billReports; }
    public Set<Long> getTargetBillIds() { return targetBillIds; }
    public void setTargetBillIds(Set<Long> targetBillIds) { this.targetBillIds = targetBillIds; }
    public List<CtDataEntity> getTargetCtDataObjects() { return targetCtDataObjects; }
    public void setTargetCtDataObjects(List<CtDataEntity> t) { this.targetCtDataObjects = t; }
    public List<SyncLog> getsSyncLogs() { return sSyncLogs; }
    public void setsSyncLogs(List<SyncLog> sSyncLogs) { this.sSyncLogs = sSyncLogs; }
}
