/*
 * Plain holder of push switches whose field initializers act as defaults. A policy built without
 * setters therefore runs "save" as "autoUser", asks for no right checks and has both batch and
 * one-time push off.
 */
package kd.bos.entity.ctbotp;

/**
 * Push options: batch or one-time push, the operation run on the target bills (save, submit,
 * audit), the rights checked there and the user the target bills are made by.
 */
public class CtOptionPolicy {
    /**
     * The boolean switches are primitives and default to false; they cannot be null.
     */
    private boolean batchPush;
    private boolean pushOneTime;
    /**
     * A plain operation-name string, not an enum, so any value is accepted here; the default is
     * "save".
     */
    private String targetBillOp = "save";
    /**
     * The three right checks for new, submit and audit are set on their own; each starts false
     * until a setter turns it on.
     */
    private boolean checknewright;
    private boolean checksubmitright;
    private boolean checkauditright;
    /**
     * A user setting held as a string, with "autoUser" as the default.
     */
    private String targetBillUser = "autoUser";

    public boolean isBatchPush() { return batchPush; }
    public void setBatchPush(boolean batchPush) { this.batchPush = batchPush; }
    public boolean isPushOneTime() { return pushOneTime; }
    public void setPushOneTime(boolean pushOneTime) { this.pushOneTime = pushOneTime; }
    public String getTargetBillOp() { return targetBillOp; }
    public void setTargetBillOp(String targetBillOp) { this.targetBillOp = targetBillOp; }
    public boolean isChecknewright() { return checknewright; }
    public void setChecknewright(boolean checknewright) { this.checknewright = checknewright; }
    public boolean isChecksubmitright() { return checksubmitright; }
    public void setChecksubmitright(boolean checksubmitright) { this.checksubmitright = checksubmitright; }
    public boolean isCheckauditright() { return checkauditright; }
    public void setCheckauditright(boolean checkauditright) { this.checkauditright = checkauditright; }
    public String getTargetBillUser() { return targetBillUser; }
    public void setTargetBillUser(String targetBillUser) { this.targetBillUser = targetBillUser; }
}
