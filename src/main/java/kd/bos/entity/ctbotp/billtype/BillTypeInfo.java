package kd.bos.entity.ctbotp.billtype;

/** The bill type id the target bill gets (0 = the target's default). */
public class BillTypeInfo {
    private long tBillTypeId;

    public long gettBillTypeId() { return tBillTypeId; }
    public void settBillTypeId(long tBillTypeId) { this.tBillTypeId = tBillTypeId; }
}
