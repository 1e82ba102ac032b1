/*
 * Design header of a stored convert rule, as the rule tree keeps it (JSON) and as the header of its
 * deploy file: the bill pair, dev type, parent and enabled flag, and the rule's XML against its
 * parent in dataXml. As a design meta row it is read from the rule table (id and app).
 */
package kd.bos.metadata.ctbotp;

import kd.bos.metadata.DesignMeta;

public class DesignCtConvertRuleMeta extends DesignMeta {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String devType;
    private String parentId;
    private boolean enabled;
    private String dataXml;

    /** The header of the rule, with its XML against the parent (or whole when parent is null). */
    public static DesignCtConvertRuleMeta of(CtConvertRuleMetadata meta, CtConvertRuleMetadata parent) {
        DesignCtConvertRuleMeta designMeta = new DesignCtConvertRuleMeta();
        designMeta.setId(meta.getId());
        designMeta.setBizappId(meta.getBizappId());
        designMeta.sourceEntityNumber = meta.getRuleElement().getSourceEntityNumber();
        designMeta.targetEntityNumber = meta.getRuleElement().getTargetEntityNumber();
        designMeta.devType = meta.getDevType();
        designMeta.parentId = meta.getParentId();
        designMeta.enabled = meta.getRuleElement().isEnabled();
        designMeta.dataXml = new CtConvertRuleTemplate().buildDiffXml(meta, parent, false);
        return designMeta;
    }

    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public void setSourceEntityNumber(String sourceEntityNumber) { this.sourceEntityNumber = sourceEntityNumber; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public void setTargetEntityNumber(String targetEntityNumber) { this.targetEntityNumber = targetEntityNumber; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getDataXml() { return dataXml; }
    public void setDataXml(String dataXml) { this.dataXml = dataXml; }
}
