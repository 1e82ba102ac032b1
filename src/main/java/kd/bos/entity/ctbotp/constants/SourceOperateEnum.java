package kd.bos.entity.ctbotp.constants;

/** What started a push: a business event, or anything else (a retry, a list). */
public enum SourceOperateEnum {
    OTHER("0"), EVENT("1");

    private final String value;

    SourceOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
