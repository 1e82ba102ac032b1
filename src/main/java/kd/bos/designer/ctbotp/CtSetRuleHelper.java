/*
 * Writes a CtConvertRuleElement into the designer form: the reverse of CtGetRuleHelper, so that reading
 * the form back gives the same rule. Also fills the link entity combos and matches field map rows.
 */
package kd.bos.designer.ctbotp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.ctbotp.CtAttachmentPanelMapItem;
import kd.bos.entity.ctbotp.CtBillTypeMapItem;
import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtGroupByPolicy;
import kd.bos.entity.ctbotp.CtLinkEntityPolicy;
import kd.bos.entity.ctbotp.CtOptionPolicy;
import kd.bos.entity.ctbotp.dto.DynamicPropertyDto;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;

/**
 * Holds the view and form plug-in; every write goes to the view's current model, so setRule
 * overwrites whatever the form showed before.
 */
public class CtSetRuleHelper {
    private static final String BOS_CTBOTP_PLUGIN = "bos-ctbotp-formplugin";

    private IFormView view;

    private AbstractFormPlugin plugin;

    /**
     * The plug-in is passed on to CtGetRuleHelper for the metadata lookups.
     */
    public CtSetRuleHelper(IFormView view, AbstractFormPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    private IDataModel getModel() {
        return view.getModel();
    }

    /**
     * Writes the header values, then each policy's grid. Grids are cleared and refilled rather
     * than merged, so calling it twice with the same rule gives the same form.
     */
    public void setRule(CtConvertRuleElement rule) {
        IDataModel m = getModel();
        m.setValue("fid", rule.getId());
        m.setValue("fname", text(rule.getName()));
        m.setValue("fsbizappname", text(rule.getsBizAppName()));
        m.setValue("fsourceentityname", text(rule.getSourceEntityName()));
        m.setValue("ftbizappname", text(rule.gettBizAppName()));
        m.setValue("ftargetentityname", text(rule.getTargetEntityName()));
        m.setValue("fenabled", rule.isEnabled());
        m.setValue("synctype", rule.getSyncType());
        m.setValue("fmirrorsync", rule.isMirrorSync());
        m.setValue("fmirrorupdate", rule.isMirrorUpdate());
        m.setValue("fmultientitymap", rule.isMultiEntityMap());
        // The tenant path number is resolved to its record; an unknown path leaves the tenantpath
        // field empty.
        DynamicObject tenantPath = CtTenantPathUtils.getTenantPath(rule.getTenantPath());
        m.setValue("tenantpath", tenantPath == null ? null : tenantPath.getPkValue());
        CtCRCondition condition = rule.getCtCRCondition();
        // A missing run condition is stored as empty text, which the condition dialog reads as a
        // new condition.
        m.setValue("fruncondition", condition == null ? "" : SerializationUtils.toJsonString(condition));
        m.setValue("frunconditiondesc", condition == null ? "" : text(condition.getDescription()));

        // The link policy is read without a null check, so the rule must carry one.
        CtLinkEntityPolicy link = rule.getCtLinkEntityPolicy();
        m.setValue("ftargetentrykey", link.getTargetEntryKey());
        m.setValue("ftargetlkentitykeys", link.getTargetEntityKeys());
        m.setValue("ftargetsubentrykey", link.getTargetSubEntryKey());
        m.setValue("fsourceentrykey", link.getSourceEntryKey());
        m.setValue("fsourcelkentitykeys", link.getSourceEntityKeys());
        m.setValue("fsourcesubentrykey", link.getSourceSubEntryKey());

        List<CtBillTypeMapItem> billTypes = rule.getCtBillTypeMapPolicy().getItems();
        // Each grid is cleared and given exactly as many rows as items, and its rows are then
        // filled by index from 0.
        newRows("billtypemappolicy", billTypes.size());
        for (int row = 0; row < billTypes.size(); row++) {
            CtBillTypeMapItem item = billTypes.get(row);
            String sourceType = item.getSourceType();
            m.setValue("billtypemapitemid", item.getId(), row);
            // The source bill type is either the keyword All or Others, or a bill type id as text,
            // where id() turns 0 into empty text. Example: id 0 gives "" and 1024 gives "1024".
            m.setValue("sourcebilltype", "All".equals(sourceType) || "Others".equals(sourceType) ? sourceType : id(item.getSourceBillTypeId()), row);
            m.setValue("pushtype", item.getPushType(), row);
            m.setValue("targetbilltype", id(item.getTargetBillTypeId()), row);
        }

        List<CtFieldMapItem> fields = rule.getCtFieldMapPolicy().getCtFieldMapItems();
        newRows("fieldmappolicy", fields.size());
        for (int row = 0; row < fields.size(); row++) {
            CtFieldMapItem item = fields.get(row);
            CtFieldConvertType type = item.getCtFieldConvertType();
            // Only one of formula, conditional values or constant is kept, chosen by the convert
            // type; other types store empty text. Example: a CONSTANT row stores its constant as
            // JSON in ffieldformula.
            Object formula = type == CtFieldConvertType.Formula ? item.getFormula()
                    : type == CtFieldConvertType.ByCondition ? item.getValByConditions()
                    : type == CtFieldConvertType.CONSTANT ? item.getConstant() : null;
            m.setValue("ftargetfield", item.getTargetFieldKey(), row);
            m.setValue("ftargetentitykeys", item.getTargetEntityKeys(), row);
            m.setValue("ftargetfieldtype", item.getTargetFieldType(), row);
            m.setValue("ftbasedataentitytype", item.getTargetFieldBaseDataNumber(), row);
            // Enum values are stored as their numeric value in text, the form the combos use; the
            // sum type below is stored the same way.
            m.setValue("fconverttype", String.valueOf(type.getValue()), row);
            m.setValue("fsourcefield", item.getSourceFieldKey(), row);
            m.setValue("ffieldformula", formula == null ? "" : SerializationUtils.toJsonString(formula), row);
            m.setValue("fsumtype", String.valueOf(item.getCtFieldSumType().getValue()), row);
        }

        List<CtAttachmentPanelMapItem> panels = rule.getCtAttachmentPanelMapPolicy().getItems();
        newRows("attachmentpanelmappolicy", panels.size());
        for (int row = 0; row < panels.size(); row++) {
            CtAttachmentPanelMapItem item = panels.get(row);
            m.setValue("attachmentpanelmapitemid", item.getId(), row);
            m.setValue("sourceattachmentpanel", item.getSourceAttachmentPanel(), row);
            m.setValue("targetattachmentpanel", item.getTargetAttachmentPanel(), row);
            m.setValue("attachmentmergetype", item.getAttachmentPanelMergeType(), row);
        }

        // Each of the three group-by levels has its mode combo and its own grid of field keys.
        CtGroupByPolicy groupBy = rule.getCtGroupByPolicy();
        m.setValue("g_billcombo", String.valueOf(groupBy.getGroupByMode().getValue()));
        m.setValue("g_entrycombo", String.valueOf(groupBy.getCtGroupByMode2().getValue()));
        m.setValue("g_subentrycombo", String.valueOf(groupBy.getCtGroupByMode3().getValue()));
        // Group-by fields are comma-separated keys with one grid row each; blank text empties the
        // grid.
        setGroupByRows("g_billentry", "g_billentrykey", groupBy.getGroupByField());
        setGroupByRows("g_entry", "g_entrykey", groupBy.getGroupByField2());
        setGroupByRows("g_subentry", "g_subentrykey", groupBy.getGroupByField3());

        List<CtCRCondition> filters = rule.getCtFilterPolicy().getConditionList();
        newRows("adv_filter", filters.size());
        for (int row = 0; row < filters.size(); row++) {
            CtCRCondition filter = filters.get(row);
            // The whole condition goes into advfilterjson, which the filter dialog receives as its
            // starting condition.
            m.setValue("advfilterjson", SerializationUtils.toJsonString(filter), row);
            m.setValue("advfilterenable", filter.isEnabled(), row);
            m.setValue("ft_id", filter.getId(), row);
            m.setValue("advfilterdesc", filter.getDescription(), row);
        }
        // The data range mode is a single header value, not part of the filter grid.
        m.setValue("datarangemode", rule.getCtFilterPolicy().getDataRangeMode());

        List<CRPlugin> plugins = rule.getCtPlugInPolicy().getPlugins();
        newRows("pluginpolicy", plugins.size());
        for (int row = 0; row < plugins.size(); row++) {
            CRPlugin p = plugins.get(row);
            m.setValue("f_pl_classname", p.getClassName(), row);
            m.setValue("f_pl_description", p.getDescription(), row);
            m.setValue("f_pl_enabled", p.isEnabled(), row);
            // Written after the class name and description, so the row ends with the whole
            // plug-in's JSON, enabled flag included, whatever those earlier writes trigger.
            m.setValue("f_pl_plugin", SerializationUtils.toJsonString(p), row);
        }

        CtOptionPolicy option = rule.getCtOptionPolicy();
        m.setValue("batchpush", option.isBatchPush());
        m.setValue("pushonetime", option.isPushOneTime());
        m.setValue("targetbillopcombo", option.getTargetBillOp());
        m.setValue("checknewright", option.isChecknewright());
        m.setValue("checksubmitright", option.isChecksubmitright());
        m.setValue("checkauditright", option.isCheckauditright());
        m.setValue("targetbillusercombo", option.getTargetBillUser());
    }

    /**
     * Null stays null; otherwise the value in the current locale.
     */
    private static String text(LocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }

    /**
     * Zero means no bill type and becomes empty text.
     */
    private static String id(long billTypeId) {
        return billTypeId == 0 ? "" : String.valueOf(billTypeId);
    }

    private void newRows(String entryKey, int count) {
        // Deletes from the last row down, so the indexes still to delete stay valid; the new rows
        // then start at index 0.
        for (int row = getModel().getEntryRowCount(entryKey) - 1; row >= 0; row--) {
            getModel().deleteEntryRow(entryKey, row);
        }
        getModel().batchCreateNewEntryRow(entryKey, count);
    }

    private void setGroupByRows(String entryKey, String fieldKey, String fields) {
        // Example: "a,b" gives two rows, a and b; the keys are not trimmed.
        String[] keys = StringUtils.isBlank(fields) ? new String[0] : fields.split(",");
        newRows(entryKey, keys.length);
        for (int row = 0; row < keys.length; row++) {
            getModel().setValue(fieldKey, keys[row], row);
        }
    }

    /**
     * The entry, entity-keys and sub-entry combos of both sides list the entities of their bill; the bill type
     * map combos list the bill types of their bill (the source side also All and Others).
     */
    public void fillLinkEntityCombo(CtConvertRuleElement rule) {
        CtGetRuleHelper helper = new CtGetRuleHelper(view, plugin);
        // Each side is looked up in its own tenant and data center, the source with false and the
        // target with true as the fourth argument.
        fillLinkEntityCombo("fsource", helper.getMainEntityType(rule.getSourceTenant(), rule.getSourceDataCenter(),
                rule.getSourceEntityNumber(), false, rule));
        fillLinkEntityCombo("ftarget", helper.getMainEntityType(rule.getTargetTenant(), rule.getTargetDataCenter(),
                rule.getTargetEntityNumber(), true, rule));
    }

    /**
     * side is "fsource" or "ftarget", the prefix of the combo keys; a bill that is not found
     * leaves that side's combos as they were.
     */
    private void fillLinkEntityCombo(String side, MainEntityTypeDto entity) {
        if (entity == null) {
            return;
        }
        List<ComboItem> entries = new ArrayList<>();
        List<ComboItem> subEntries = new ArrayList<>();
        List<ComboItem> entityKeys = new ArrayList<>();
        // The bill itself is the first entry choice, by its number.
        entries.add(new ComboItem(new LocaleString(entity.getDisplayName()), entity.getNumber()));
        for (String keys : entity.getEntityKeys()) {
            // Entity keys are '|'-separated paths, and every key goes into the entity-keys combo.
            // Example: "bill|entry" adds entry to the entry combo, "bill|entry|sub" adds sub to
            // the sub-entry combo, and a one-part key appears only in the entity-keys combo.
            String[] path = keys.split("\\|");
            entityKeys.add(new ComboItem(new LocaleString(keys), keys));
            if (path.length > 1) {
                (path.length == 2 ? entries : subEntries).add(new ComboItem(new LocaleString(path[path.length - 1]), path[path.length - 1]));
            }
        }
        ((ComboEdit) view.getControl(side + "entrykey")).setComboItems(entries);
        ((ComboEdit) view.getControl(side + "subentrykey")).setComboItems(subEntries);
        ((ComboEdit) view.getControl(side + "lkentitykeys")).setComboItems(entityKeys);
        // The bill type combo key drops the leading f: "fsource" gives sourcebilltype and
        // "ftarget" gives targetbilltype, matching the bill type map grid.
        List<ComboItem> billTypes = new ArrayList<>();
        // Only the source side offers All and Others, the same keywords setRule keeps as the
        // source bill type.
        if ("fsource".equals(side)) {
            billTypes.add(new ComboItem(new LocaleString(ResManager.loadKDString("全部", "CtSetRuleHelper_0", BOS_CTBOTP_PLUGIN)), "All"));
            billTypes.add(new ComboItem(new LocaleString(ResManager.loadKDString("其他", "CtSetRuleHelper_1", BOS_CTBOTP_PLUGIN)), "Others"));
        }
        // Then every bill type of the bill is added, keyed by its id and labelled by its name.
        entity.getBillTypes().forEach((id, type) -> billTypes.add(new ComboItem(new LocaleString(type.getName()), id)));
        ((ComboEdit) view.getControl(side.substring(1) + "billtype")).setComboItems(billTypes);
    }

    /**
     * Completes the field map rows from the fields of the two bills (GETAUTOMATCHFIELDS): each row's
     * target field gets its entity keys, type and base data entity, and a source-field row without its
     * source field gets the source field of the same key.
     */
    public void autoMatchFields(boolean mirrorSync, String syncType) {
        IDataModel m = getModel();
        List<String> keys = new ArrayList<>();
        int rows = m.getEntryRowCount("fieldmappolicy");
        for (int row = 0; row < rows; row++) {
            // Keys are collected in row order, so keys.get(row) below refers to the same row.
            keys.add((String) m.getValue("ftargetfield", row));
        }
        // Both lookups use the target field keys, so a source field is found only when the source
        // bill has a field with the same key.
        Map<String, DynamicPropertyDto> targets = fields(CtRuleCacheHelper.getTargetTenant(view),
                CtRuleCacheHelper.getTargetDataCenter(view), CtRuleCacheHelper.getTargetEntityNumber(view), keys);
        Map<String, DynamicPropertyDto> sources = fields(CtRuleCacheHelper.getSourceTenant(view),
                CtRuleCacheHelper.getSourceDataCenter(view), CtRuleCacheHelper.getSourceEntityNumber(view), keys);
        for (int row = 0; row < rows; row++) {
            DynamicPropertyDto target = targets.get(keys.get(row));
            DynamicPropertyDto source = sources.get(keys.get(row));
            // Rows whose target key is unknown keep their target details.
            if (target != null) {
                m.setValue("ftargetentitykeys", target.getEntityKeys(), row);
                m.setValue("ftargetfieldtype", target.getPropType(), row);
                m.setValue("ftbasedataentitytype", target.getBaseEntityNumber(), row);
                m.setValue("ftargetfieldname", target.getDisplayName(), row);
            }
            Object type = m.getValue("fconverttype", row);
            // The source field is filled only when it is empty and the convert type is empty or
            // SourceField, so a row with a formula, a constant or a chosen source field is left as
            // it is.
            if (source != null && StringUtils.isBlank(m.getValue("fsourcefield", row))
                    && (StringUtils.isBlank(type) || String.valueOf(CtFieldConvertType.SourceField.getValue()).equals(type))) {
                m.setValue("fsourcefield", source.getName(), row);
                m.setValue("fsourcefieldname", source.getDisplayName(), row);
            }
        }
    }

    /**
     * Package-private helper, also used by the condition dialog to check field names. The untyped
     * result of autoMatchFieldsProperty is serialized and parsed again with fastjson to get a map
     * from field key to DynamicPropertyDto.
     */
    Map<String, DynamicPropertyDto> fields(String tenant, String accountId, String entityNumber, List<String> keys) {
        Object fields = new CtGetRuleHelper(view, plugin).autoMatchFieldsProperty(tenant, accountId, entityNumber, keys);
        return JSON.parseObject(JSON.toJSONString(fields), new TypeReference<Map<String, DynamicPropertyDto>>() {
        });
    }
}
