package kd.bos.entity.ctbotp;

import kd.bos.entity.ctbotp.billtype.BillTypeInfo;

/** A target bill being made from a source bill, with the bill type it will get. */
public class CtDataEntity {
    private Long srcBillId;
    private BillTypeInfo billTypeInfo = new BillTypeInfo();

    public Long getSrcBillId() { return srcBillId; }
    public void setSrcBillId(Long srcBillId) { this.srcBillId = srcBillId; }
    public BillTypeInfo getBillTypeInfo() { return billTypeInfo; }
    public void setBillTypeInfo(BillTypeInfo billTypeInfo) { this.billTypeInfo = billTypeInfo; }
}
