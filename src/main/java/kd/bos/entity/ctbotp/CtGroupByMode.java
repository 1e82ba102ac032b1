package kd.bos.entity.ctbotp;

/** Merging of bills or rows: none (one for one), by the group-by fields, or all into one. */
public enum CtGroupByMode {
    NoGroup(0), ByField(1), All(2);

    private final int value;

    CtGroupByMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CtGroupByMode valueOf(int value) {
        for (CtGroupByMode m : values()) {
            if (m.value == value) {
                return m;
            }
        }
        throw new IllegalArgumentException("CtGroupByMode " + value);
    }
}
