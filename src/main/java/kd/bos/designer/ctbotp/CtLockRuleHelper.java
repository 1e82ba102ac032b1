/*
 * Disables or re-enables the rule's editable controls in one view call, and shows or hides the ISV
 * label. lockRule(true) disables every key in RULE_KEYS and lockRule(false) enables them again.
 * Controls not in the list are never touched by either call.
 */
package kd.bos.designer.ctbotp;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Locks the rule's own fields, grids and their tool bars; fenabled, the tree and tbar_main stay as they are.
 */
public class CtLockRuleHelper {

    /**
     * A new rule field, grid or tool bar has to be added here, or it stays editable on a locked
     * rule.
     */
    private static final String[] RULE_KEYS = {"fname", "synctype", "fmirrorsync", "fmirrorupdate", "fmultientitymap",
            "frunconditiondesc", "advanced_conditions", "ftargetentrykey", "ftargetlkentitykeys", "ftargetsubentrykey",
            "fsourceentrykey", "fsourcelkentitykeys", "fsourcesubentrykey", "billtypemappolicy", "fieldmappolicy",
            "attachmentpanelmappolicy", "mirrorlinkpolicy", "g_billcombo", "g_entrycombo", "g_subentrycombo",
            "g_billentry", "g_entry", "g_subentry", "g_billadd", "g_billdel", "g_entryadd", "g_entrydel",
            "g_subentryadd", "g_subentrydel", "adv_filter", "advaddaction", "advdelaction", "advupaction",
            "advdownaction", "datarangemode", "pluginpolicy", "batchpush", "pushonetime", "targetbillopcombo",
            "targetbillusercombo", "checknewright", "checksubmitright", "checkauditright", "tbar_billtypemap",
            "tbar_fieldmap", "tbar_bizrule", "tbar_plugin"};

    private IFormView view;

    public CtLockRuleHelper(IFormView view, AbstractFormPlugin plugin) {
        this.view = view;
    }

    public void lockRule(boolean lock) {
        view.setEnable(!lock, RULE_KEYS);
    }

    public void setLabelIsvVisible(boolean visible) {
        view.setVisible(visible, "lblisv");
    }
}
