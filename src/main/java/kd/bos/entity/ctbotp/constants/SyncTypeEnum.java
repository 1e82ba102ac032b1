package kd.bos.entity.ctbotp.constants;

/** Sync type of a rule: push source bills to the target, or send results back in reverse. */
public enum SyncTypeEnum {
    PUSH("1"), REVERSE("2");

    private final String value;

    SyncTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
