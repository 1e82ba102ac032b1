package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

/** Which source attachment panel is copied into which target panel. */
public class CtAttachmentPanelMapPolicy {
    private List<CtAttachmentPanelMapItem> items = new ArrayList<>();

    public List<CtAttachmentPanelMapItem> getItems() { return items; }
    public void setItems(List<CtAttachmentPanelMapItem> items) { this.items = items; }
}
