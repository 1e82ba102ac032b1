/*
 * Mutable pair of entity key and bill id whose equality and hash use both fields, so it can serve
 * as a map key.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.Objects;

/** A bill in a link tree: entity key and bill id. */
public class CtBFRowId {
    private String entityKey;
    private Long billId;

    public CtBFRowId() {
    }

    public CtBFRowId(String entityKey, Long billId) {
        this.entityKey = entityKey;
        this.billId = billId;
    }

    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public Long getBillId() { return billId; }
    public void setBillId(Long billId) { this.billId = billId; }

    @Override
    public boolean equals(Object o) {
        // Equal only when both fields match, nulls counted as equal to nulls.
        return o instanceof CtBFRowId && Objects.equals(entityKey, ((CtBFRowId) o).entityKey)
                && Objects.equals(billId, ((CtBFRowId) o).billId);
    }

    @Override
    public int hashCode() {
        // Changing either field after the id is used as a hash key leaves it filed under its old
        // hash.
        return Objects.hash(entityKey, billId);
    }
}
