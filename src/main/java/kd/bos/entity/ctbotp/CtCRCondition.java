/*
 * A new instance is enabled, has an empty localized description and has no filter condition. The
 * filter stays null until set, so readers must handle a condition with no filter.
 */
package kd.bos.entity.ctbotp;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

/** A condition on the source bill (run condition, filter policy row, value-by-condition case). */
public class CtCRCondition {
    private String id;
    private int seq;
    /**
     * Enabled from construction, so a row built through the constructor and never given this flag
     * counts as enabled.
     */
    private boolean enabled = true;
    private LocaleString description = new LocaleString();
    private FilterCondition filterCondition;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
}
