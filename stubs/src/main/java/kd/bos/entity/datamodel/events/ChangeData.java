// Stand-in for the host platform: one changed value (its row).
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final int rowIndex;

    public ChangeData(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
