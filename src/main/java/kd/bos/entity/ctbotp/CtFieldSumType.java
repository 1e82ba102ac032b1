package kd.bos.entity.ctbotp;

/** How values of merged rows combine: the first row's value, or their sum. */
public enum CtFieldSumType {
    First(0), Sum(1);

    private final int value;

    CtFieldSumType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CtFieldSumType valueOf(int value) {
        for (CtFieldSumType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        throw new IllegalArgumentException("CtFieldSumType " + value);
    }
}
