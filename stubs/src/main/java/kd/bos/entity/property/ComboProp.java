// Stand-in for the host platform: a combo (drop-down) field, held as text; nothing is chosen until a value is set.
package kd.bos.entity.property;

public class ComboProp extends TextProp {
    @Override
    public Object newValue() {
        return null;
    }
}
