/*
 * A cross-tenant convert rule kept as a bean. It holds names, sync settings, version ids, the
 * business app, tenant, data center and account of each side, a run condition and the policy
 * objects. Every policy starts as an empty object, while the run condition and most id and text
 * fields begin as null. check is the one piece of logic: it takes the remote entity metadata of
 * both bills from the caller. It adds each problem it finds to a CheckResult under a CheckPoint
 * named by the rule, and does not stop at the first problem, so one call can report several.
 */
package kd.bos.entity.ctbotp;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;

/**
 * One cross-tenant convert rule: the bill pair, the tenant path it travels and its eight policies.
 * Travels as JSON (designer cache, rule storage, sync to the tenants).
 */
public class CtConvertRuleElement {
    /**
     * Resource project for the localized messages that check adds.
     */
    private static final String RES = "bos-ctbotp-formplugin";
    private String id;
    private LocaleString name = new LocaleString();
    private String isv;
    /**
     * A new rule is enabled and, through the next line, pushes by default.
     */
    private boolean enabled = true;
    /**
     * Stored as the enum's string value rather than the enum, so the JSON form carries plain text.
     */
    private String syncType = SyncTypeEnum.PUSH.getValue();
    /**
     * The mirror and multi-entity flags are primitives and default to false.
     */
    private boolean mirrorSync;
    private boolean mirrorUpdate;
    private boolean multiEntityMap;
    private String tenantPath;
    /**
     * Boxed Longs, so a rule with no version yet holds null here rather than 0.
     */
    private Long currentVerId;
    private Long extVerId;
    private String sBizAppId;
    private String tBizAppId;
    /**
     * Localized names start as empty LocaleString objects rather than null.
     */
    private LocaleString sBizAppName = new LocaleString();
    private LocaleString tBizAppName = new LocaleString();
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private LocaleString sourceEntityName = new LocaleString();
    private LocaleString targetEntityName = new LocaleString();
    /**
     * Each side is located by tenant, data center and account number, whereas CtConvertPath keeps
     * an account id instead.
     */
    private String sourceTenant;
    private String sourceDataCenter;
    private String sourceAccountNumber;
    private String targetTenant;
    private String targetDataCenter;
    private String targetAccountNumber;
    /**
     * The run condition has no default, so a rule without one holds null here, unlike the policies
     * below.
     */
    private CtCRCondition ctCRCondition;
    /**
     * Policies start as empty objects, so a new rule can be read and checked before any policy is
     * filled in.
     */
    private CtLinkEntityPolicy ctLinkEntityPolicy = new CtLinkEntityPolicy();
    private CtBillTypeMapPolicy ctBillTypeMapPolicy = new CtBillTypeMapPolicy();
    private CtFieldMapPolicy ctFieldMapPolicy = new CtFieldMapPolicy();
    private CtAttachmentPanelMapPolicy ctAttachmentPanelMapPolicy = new CtAttachmentPanelMapPolicy();
    private CtGroupByPolicy ctGroupByPolicy = new CtGroupByPolicy();
    private CtFilterPolicy ctFilterPolicy = new CtFilterPolicy();
    private CtPlugInPolicy ctPlugInPolicy = new CtPlugInPolicy();
    private CtOptionPolicy ctOptionPolicy = new CtOptionPolicy();

    /**
     * Checks that the rule can run: both bills named and known to their tenants, and every field
     * map item names its target (and, for SourceField, its source).
     */
    public void check(MainEntityTypeDto srcDto, MainEntityTypeDto tgtDto, CheckPoint parent, CheckResult result) {
        // All messages of this rule hang under one point named by the rule's name in the current
        // language.
        CheckPoint point = new CheckPoint(parent, name.getLocaleValue());
        // A blank entity number and a null DTO give the same message. getMainEntityType returns
        // null for an empty or unsuccessful reply, so a failed lookup also lands here.
        if (StringUtils.isBlank(sourceEntityNumber) || srcDto == null) {
            result.addErrorMessage(point, ResManager.loadKDString("源单未设置或在源租户不存在。", "CtConvertRuleElement_0", RES));
        }
        // The target side is checked on its own, so a rule missing both bills gets two messages.
        if (StringUtils.isBlank(targetEntityNumber) || tgtDto == null) {
            result.addErrorMessage(point, ResManager.loadKDString("目标单未设置或在目标租户不存在。", "CtConvertRuleElement_1", RES));
        }
        // Each bad row adds its own message, so two rows without a target give two identical
        // entries.
        for (CtFieldMapItem item : ctFieldMapPolicy.getCtFieldMapItems()) {
            // isValid decides the missing-target case. Only rows that pass it are checked for a
            // source key, so one row never gets both messages.
            if (!item.isValid()) {
                result.addErrorMessage(point, ResManager.loadKDString("字段映射存在未设置目标字段的行。", "CtConvertRuleElement_2", RES));
            } else if (item.getCtFieldConvertType() == CtFieldConvertType.SourceField && StringUtils.isBlank(item.getSourceFieldKey())) {
                // The target field key fills the %s, so a row for qty with no source names qty in
                // its message.
                result.addErrorMessage(point, String.format(ResManager.loadKDString("目标字段%s未设置源字段。", "CtConvertRuleElement_3", RES), item.getTargetFieldKey()));
            }
        }
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getSyncType() { return syncType; }
    public void setSyncType(String syncType) { this.syncType = syncType; }
    public boolean isMirrorSync() { return mirrorSync; }
    public void setMirrorSync(boolean mirrorSync) { this.mirrorSync = mirrorSync; }
    public boolean isMirrorUpdate() { return mirrorUpdate; }
    public void setMirrorUpdate(boolean mirrorUpdate) { this.mirrorUpdate = mirrorUpdate; }
    public boolean isMultiEntityMap() { return multiEntityMap; }
    public void setMultiEntityMap(boolean multiEntityMap) { this.multiEntityMap = multiEntityMap; }
    public String getTenantPath() { return tenantPath; }
    public void setTenantPath(String tenantPath) { this.tenantPath = tenantPath; }
    public Long getCurrentVerId() { return currentVerId; }
    public void setCurrentVerId(Long currentVerId) { this.currentVerId = currentVerId; }
    public Long getExtVerId() { return extVerId; }
    public void setExtVerId(Long extVerId) { this.extVerId = extVerId; }
    /**
     * The lowercase prefix in getsBizAppId and its kin makes JavaBeans introspection name the
     * property sBizAppId, matching the field.
     */
    public String getsBizAppId() { return sBizAppId; }
    public void setsBizAppId(String sBizAppId) { this.sBizAppId = sBizAppId; }
    public String gettBizAppId() { return tBizAppId; }
    public void settBizAppId(String tBizAppId) { this.tBizAppId = tBizAppId; }
    public LocaleString getsBizAppName() { return sBizAppName; }
    public void setsBizAppName(LocaleString sBizAppName) { this.sBizAppName = sBizAppName; }
    public LocaleString gettBizAppName() { return tBizAppName; }
    public void settBizAppName(LocaleString tBizAppName) { this.tBizAppName = tBizAppName; }
    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public void setSourceEntityNumber(String sourceEntityNumber) { this.sourceEntityNumber = sourceEntityNumber; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public void setTargetEntityNumber(String targetEntityNumber) { this.targetEntityNumber = targetEntityNumber; }
    public LocaleString getSourceEntityName() { return sourceEntityName; }
    public void setSourceEntityName(LocaleString sourceEntityName) { this.sourceEntityName = sourceEntityName; }
    public LocaleString getTargetEntityName() { return targetEntityName; }
    public void setTargetEntityName(LocaleString targetEntityName) { this.targetEntityName = targetEntityName; }
    public String getSourceTenant() { return sourceTenant; }
    public void setSourceTenant(String sourceTenant) { this.sourceTenant = sourceTenant; }
    public String getSourceDataCenter() { return sourceDataCenter; }
    public void setSourceDataCenter(String sourceDataCenter) { this.sourceDataCenter = sourceDataCenter; }
    public String getSourceAccountNumber() { return sourceAccountNumber; }
    public void setSourceAccountNumber(String sourceAccountNumber) { this.sourceAccountNumber = sourceAccountNumber; }
    public String getTargetTenant() { return targetTenant; }
    public void setTargetTenant(String targetTenant) { this.targetTenant = targetTenant; }
    public String getTargetDataCenter() { return targetDataCenter; }
    public void setTargetDataCenter(String targetDataCenter) { this.targetDataCenter = targetDataCenter; }
    public String getTargetAccountNumber() { return targetAccountNumber; }
    public void setTargetAccountNumber(String targetAccountNumber) { this.targetAccountNumber = targetAccountNumber; }
    public CtCRCondition getCtCRCondition() { return ctCRCondition; }
    public void setCtCRCondition(CtCRCondition ctCRCondition) { this.ctCRCondition = ctCRCondition; }
    public CtLinkEntityPolicy getCtLinkEntityPolicy() { return ctLinkEntityPolicy; }
    public void setCtLinkEntityPolicy(CtLinkEntityPolicy p) { this.ctLinkEntityPolicy = p; }
    public CtBillTypeMapPolicy getCtBillTypeMapPolicy() { return ctBillTypeMapPolicy; }
    public void setCtBillTypeMapPolicy(CtBillTypeMapPolicy p) { this.ctBillTypeMapPolicy = p; }
    public CtFieldMapPolicy getCtFieldMapPolicy() { return ctFieldMapPolicy; }
    /**
     * check reads ctFieldMapPolicy without a null test, so it needs a policy set here, even an
     * empty one.
     */
    public void setCtFieldMapPolicy(CtFieldMapPolicy p) { this.ctFieldMapPolicy = p; }
    public CtAttachmentPanelMapPolicy getCtAttachmentPanelMapPolicy() { return ctAttachmentPanelMapPolicy; }
    public void setCtAttachmentPanelMapPolicy(CtAttachmentPanelMapPolicy p) { this.ctAttachmentPanelMapPolicy = p; }
    public CtGroupByPolicy getCtGroupByPolicy() { return ctGroupByPolicy; }
    public void setCtGroupByPolicy(CtGroupByPolicy p) { this.ctGroupByPolicy = p; }
    public CtFilterPolicy getCtFilterPolicy() { return ctFilterPolicy; }
    public void setCtFilterPolicy(CtFilterPolicy p) { this.ctFilterPolicy = p; }
    public CtPlugInPolicy getCtPlugInPolicy() { return ctPlugInPolicy; }
    public void setCtPlugInPolicy(CtPlugInPolicy p) { this.ctPlugInPolicy = p; }
    public CtOptionPolicy getCtOptionPolicy() { return ctOptionPolicy; }
    public void setCtOptionPolicy(CtOptionPolicy p) { this.ctOptionPolicy = p; }
}
