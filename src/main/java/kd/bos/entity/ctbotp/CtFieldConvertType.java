package kd.bos.entity.ctbotp;

/** Where a target field's value comes from; the value is what the designer's combo stores. */
public enum CtFieldConvertType {
    SourceField(0), Formula(1), ByCondition(2), CONSTANT(3);

    private final int value;

    CtFieldConvertType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
