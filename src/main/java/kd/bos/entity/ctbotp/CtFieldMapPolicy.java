/*
 * Holds the rule's field mappings in one list. The list starts as an empty ArrayList, and the
 * getter returns that same list, so items can be added through it.
 */
package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

/** How each target field gets its value. */
public class CtFieldMapPolicy {
    private List<CtFieldMapItem> ctFieldMapItems = new ArrayList<>();

    public List<CtFieldMapItem> getCtFieldMapItems() { return ctFieldMapItems; }
    public void setCtFieldMapItems(List<CtFieldMapItem> ctFieldMapItems) { this.ctFieldMapItems = ctFieldMapItems; }
}
