package kd.bos.entity.ctbotp.constants;

/** Which sync log: the source tenant's (bos_ctbotp_synclog_s) or the target's (_t). */
public enum SyncLogTypeEnum {
    Source("S"), TARGET("T");

    private final String value;

    SyncLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
