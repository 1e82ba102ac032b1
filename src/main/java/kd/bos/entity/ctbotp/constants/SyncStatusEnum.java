package kd.bos.entity.ctbotp.constants;

/** Outcome of a pushed bill in its sync log. */
public enum SyncStatusEnum {
    S("S"), F("F");

    private final String status;

    SyncStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
