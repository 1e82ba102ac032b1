package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

/** Which target bill type each source bill type is pushed to. */
public class CtBillTypeMapPolicy {
    private List<CtBillTypeMapItem> items = new ArrayList<>();

    public List<CtBillTypeMapItem> getItems() { return items; }
    public void setItems(List<CtBillTypeMapItem> items) { this.items = items; }
}
