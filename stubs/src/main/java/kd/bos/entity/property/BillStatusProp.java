// Stand-in for the host platform: the bill status field, held as text.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
