/*
 * Two constants whose getValue gives the stored code: "1" for Success and "0" for Fail.
 */
package kd.bos.form.plugin.ctbotp;

/**
 * 跨租户下推状态：转单报告 pushstatus 下拉项的值。
 */
public enum CtPushStatus {
    Success("1"), Fail("0");

    private final String value;

    CtPushStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
