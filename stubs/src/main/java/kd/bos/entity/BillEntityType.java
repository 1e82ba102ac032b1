// Stand-in for the host platform: the main entity type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public String getBillStatus() {
        return getDefinition().getString("billStatus");
    }
}
