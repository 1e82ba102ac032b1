// Stand-in for the host platform: the main entity type of base data (its code is the field "number").
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    public String getNumberProperty() {
        return "number";
    }
}
