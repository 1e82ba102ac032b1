package kd.bos.entity.ctbotp.runtime;

/** Outcome of one source entry row that failed. */
public class CtSourceRowReport {
    private String failMessage;

    public String getFailMessage() { return failMessage; }
    public void setFailMessage(String failMessage) { this.failMessage = failMessage; }
}
