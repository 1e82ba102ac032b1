/*
 * Holds one bill type mapping row with no logic. sourceType and pushType are free strings that
 * nothing here checks, and each side keeps both the bill type id and its number.
 */
package kd.bos.entity.ctbotp;

/**
 * One bill type mapping: source type "All", "Others" or "Spec" (with its id and number), push type
 * and the target bill type.
 */
public class CtBillTypeMapItem {
    private String id;
    private int seq;
    private String sourceType;
    /**
     * The ids are primitive longs, so an unset id reads as 0 rather than null, for example on an
     * All or Others row that names no specific source type. Code reading them cannot tell unset
     * from 0.
     */
    private long sourceBillTypeId;
    private String sourceBillTypeNumber;
    private String pushType;
    private long targetBillTypeId;
    private String targetBillTypeNumber;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public String getSourceType() { return sourceType; }
    public void setSourceType(String sourceType) { this.sourceType = sourceType; }
    public long getSourceBillTypeId() { return sourceBillTypeId; }
    public void setSourceBillTypeId(long sourceBillTypeId) { this.sourceBillTypeId = sourceBillTypeId; }
    public String getSourceBillTypeNumber() { return sourceBillTypeNumber; }
    public void setSourceBillTypeNumber(String sourceBillTypeNumber) { this.sourceBillTypeNumber = sourceBillTypeNumber; }
    public String getPushType() { return pushType; }
    public void setPushType(String pushType) { this.pushType = pushType; }
    public long getTargetBillTypeId() { return targetBillTypeId; }
    public void setTargetBillTypeId(long targetBillTypeId) { this.targetBillTypeId = targetBillTypeId; }
    public String getTargetBillTypeNumber() { return targetBillTypeNumber; }
    public void setTargetBillTypeNumber(String targetBillTypeNumber) { this.targetBillTypeNumber = targetBillTypeNumber; }
}
