// Stand-in for the host platform: the status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
    EDIT, VIEW
}
