/*
 * Holds which bills to open: ids of one entity plus a flag. The ids start as an empty list that
 * callers can add to through the getter.
 */
package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

/** Landing page parameters for looking at bills by id. */
public class LookBillParams {
    /**
     * Boxed Long ids, so the list may hold null entries.
     */
    private List<Long> ids = new ArrayList<>();
    private String entityKey;
    private boolean lookBill;

    public List<Long> getIds() { return ids; }
    public void setIds(List<Long> ids) { this.ids = ids; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public boolean isLookBill() { return lookBill; }
    public void setLookBill(boolean lookBill) { this.lookBill = lookBill; }
}
