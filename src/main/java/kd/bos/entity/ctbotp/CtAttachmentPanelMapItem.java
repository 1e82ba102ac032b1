/*
 * Stores one attachment panel mapping row: a source panel key, the target panel key and a merge
 * type kept as a free string, plus the row's id and seq. There is no logic beyond getters and
 * setters.
 */
package kd.bos.entity.ctbotp;

public class CtAttachmentPanelMapItem {
    private String id;
    /**
     * A primitive, so a row never given a seq reads as 0.
     */
    private int seq;
    private String sourceAttachmentPanel;
    private String targetAttachmentPanel;
    private String attachmentPanelMergeType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public String getSourceAttachmentPanel() { return sourceAttachmentPanel; }
    public void setSourceAttachmentPanel(String sourceAttachmentPanel) { this.sourceAttachmentPanel = sourceAttachmentPanel; }
    public String getTargetAttachmentPanel() { return targetAttachmentPanel; }
    public void setTargetAttachmentPanel(String targetAttachmentPanel) { this.targetAttachmentPanel = targetAttachmentPanel; }
    public String getAttachmentPanelMergeType() { return attachmentPanelMergeType; }
    public void setAttachmentPanelMergeType(String attachmentPanelMergeType) { this.attachmentPanelMergeType = attachmentPanelMergeType; }
}
