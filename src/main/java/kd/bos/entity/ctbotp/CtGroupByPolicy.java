/*
 * Plain settings holder in which each level pairs a CtGroupByMode with its field string. Nothing
 * here reads one from the other or checks that the fields fit the mode.
 */
package kd.bos.entity.ctbotp;

/**
 * How source bills (level 1), entry rows (2) and sub-entry rows (3) are merged into target
 * bills and rows; the fields are ","-joined keys used by ByField.
 */
public class CtGroupByPolicy {
    /**
     * All three levels start at NoGroup (value 0), so a new policy keeps bills and rows one for
     * one until a mode is set.
     */
    private CtGroupByMode groupByMode = CtGroupByMode.NoGroup;
    private CtGroupByMode ctGroupByMode2 = CtGroupByMode.NoGroup;
    private CtGroupByMode ctGroupByMode3 = CtGroupByMode.NoGroup;
    /**
     * Null until set; several keys sit in one ","-joined string, e.g. "org,customer" for two
     * group-by fields.
     */
    private String groupByField;
    /**
     * Level 2 (entry rows) counterpart of groupByField, in the same ","-joined form.
     */
    private String groupByField2;
    /**
     * Level 3 (sub-entry rows) counterpart, paired with ctGroupByMode3.
     */
    private String groupByField3;

    public CtGroupByMode getGroupByMode() { return groupByMode; }
    public void setGroupByMode(CtGroupByMode groupByMode) { this.groupByMode = groupByMode; }
    public CtGroupByMode getCtGroupByMode2() { return ctGroupByMode2; }
    public void setCtGroupByMode2(CtGroupByMode ctGroupByMode2) { this.ctGroupByMode2 = ctGroupByMode2; }
    public CtGroupByMode getCtGroupByMode3() { return ctGroupByMode3; }
    public void setCtGroupByMode3(CtGroupByMode ctGroupByMode3) { this.ctGroupByMode3 = ctGroupByMode3; }
    public String getGroupByField() { return groupByField; }
    public void setGroupByField(String groupByField) { this.groupByField = groupByField; }
    public String getGroupByField2() { return groupByField2; }
    public void setGroupByField2(String groupByField2) { this.groupByField2 = groupByField2; }
    public String getGroupByField3() { return groupByField3; }
    public void setGroupByField3(String groupByField3) { this.groupByField3 = groupByField3; }
}
