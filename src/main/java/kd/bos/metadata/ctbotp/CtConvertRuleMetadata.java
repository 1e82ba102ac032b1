/*
 * A stored cross-tenant convert rule: the rule element plus where it sits among the rules of its
 * bill pair (parent, master, inherit path, dev type "0" own, "1" inherit, "2" extension) and its
 * audit dates. Id, name, ISV and app are the element's.
 */
package kd.bos.metadata.ctbotp;

import java.util.Date;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ctbotp.CtConvertRuleElement;

public class CtConvertRuleMetadata {
    private CtConvertRuleElement ruleElement = new CtConvertRuleElement();
    private String masterId = "";
    private String parentId = "";
    private String inheritPath = "";
    private String devType = "0";
    private Date createDate;
    private String modifierId;
    private Date modifyDate;

    @JSONField(serialize = false)
    public String getId() { return ruleElement.getId(); }
    public void setId(String id) { ruleElement.setId(id); }
    @JSONField(serialize = false)
    public LocaleString getName() { return ruleElement.getName(); }
    @JSONField(serialize = false)
    public String getIsv() { return ruleElement.getIsv(); }
    public void setIsv(String isv) { ruleElement.setIsv(isv); }
    /** A rule belongs to the app of its target bill. */
    @JSONField(serialize = false)
    public String getBizappId() { return ruleElement.gettBizAppId(); }
    /** The rule's version in force: the extension version for dev type "2", else the current one. */
    @JSONField(serialize = false)
    public Long getVerId() { return "2".equals(devType) ? ruleElement.getExtVerId() : ruleElement.getCurrentVerId(); }

    public CtConvertRuleElement getRuleElement() { return ruleElement; }
    public void setRuleElement(CtConvertRuleElement ruleElement) { this.ruleElement = ruleElement; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getInheritPath() { return inheritPath; }
    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
    public Date getCreateDate() { return createDate; }
    public void setCreateDate(Date createDate) { this.createDate = createDate; }
    public String getModifierId() { return modifierId; }
    public void setModifierId(String modifierId) { this.modifierId = modifierId; }
    public Date getModifyDate() { return modifyDate; }
    public void setModifyDate(Date modifyDate) { this.modifyDate = modifyDate; }

    /** Takes the place of the rule (id, parent, dev type) from its design header. */
    public void convertFromDesignMeta(DesignCtConvertRuleMeta designMeta) {
        setId(designMeta.getId());
        parentId = designMeta.getParentId();
        devType = designMeta.getDevType();
    }
}
