package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

/** The cases of a ByCondition field map: the first case whose condition holds gives the value. */
public class CtCRValByConditions {
    private List<CtCRValByCondition> items = new ArrayList<>();

    public List<CtCRValByCondition> getItems() { return items; }
    public void setItems(List<CtCRValByCondition> items) { this.items = items; }
}
