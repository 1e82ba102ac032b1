// Stand-in for the host platform: a combo (drop-down) field, held as text.
package kd.bos.entity.property;

public class ComboProp extends TextProp {
}
