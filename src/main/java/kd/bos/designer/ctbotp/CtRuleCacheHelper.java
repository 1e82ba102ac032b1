package kd.bos.designer.ctbotp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;

/**
 * The rule tree of the designer page lives as JSON in the page cache key "Rules"; the tenant keys of
 * the page are written by CtConvertRuleEdit.setTenantInfo.
 */
public class CtRuleCacheHelper {

    private static final String CACHEKEY_RULES = "Rules";

    private static IPageCache cache(AbstractFormPlugin plugin) {
        return plugin.getView().getPageCache();
    }

    public static CtRuleTreeNode getRootRuleNode(AbstractFormPlugin plugin) {
        String json = cache(plugin).get(CACHEKEY_RULES);
        return StringUtils.isBlank(json) ? new CtRuleTreeNode() : SerializationUtils.fromJsonString(json, CtRuleTreeNode.class);
    }

    public static void putRootRuleNode(AbstractFormPlugin plugin, CtRuleTreeNode root) {
        cache(plugin).put(CACHEKEY_RULES, SerializationUtils.toJsonString(root));
    }

    public static CtConvertRuleMetadata getRule(AbstractFormPlugin plugin, String ruleId) {
        if (StringUtils.isBlank(ruleId)) {
            return null;
        }
        CtRuleTreeNode root = getRootRuleNode(plugin);
        CtRuleTreeNode node = root.searchRule(ruleId);
        return node == null ? null : node.deserialize(root);
    }

    /**
     * Adds the rule, made by the current ISV (so a copy, inheritance or extension of a preset rule can be
     * edited), as a new node under its parent rule, or at the top when it has none.
     */
    public static CtRuleTreeNode addRule(AbstractFormPlugin plugin, CtConvertRuleMetadata ruleMeta) {
        CtRuleTreeNode root = getRootRuleNode(plugin);
        CtRuleTreeNode parent = StringUtils.isBlank(ruleMeta.getParentId()) ? null : root.searchRule(ruleMeta.getParentId());
        ruleMeta.setIsv(ISVService.getISVInfo().getId());
        CtRuleTreeNode node = CtRuleTreeNode.buildRuleNode(parent == null ? null : parent.deserialize(root), ruleMeta,
                ruleMeta.getIsv());
        node.setNewed(true);
        (parent == null ? root : parent).getChildren().put(node.getId(), node);
        putRootRuleNode(plugin, root);
        return node;
    }

    /**
     * Marks the rule and the rules below it deleted (the save deletes them, as the tree drops them) and
     * returns the first top rule still shown, or null.
     */
    public static CtRuleTreeNode deleteRule(AbstractFormPlugin plugin, String ruleId) {
        CtRuleTreeNode root = getRootRuleNode(plugin);
        CtRuleTreeNode deleted = root.searchRule(ruleId);
        deleted.setDeleted(true);
        deleted.mergeAllChildren().forEach(child -> child.setDeleted(true));
        putRootRuleNode(plugin, root);
        for (CtRuleTreeNode node : root.getChildren().values()) {
            if (!node.isDeleted()) {
                return node;
            }
        }
        return null;
    }

    public static String getSourceEntityNumber(IFormView view) {
        return (String) view.getModel().getValue("fsourcebill");
    }

    public static String getTargetEntityNumber(IFormView view) {
        return (String) view.getModel().getValue("ftargetbill");
    }

    public static String getSourceTenant(IFormView view) {
        return view.getPageCache().get("SourceTenant");
    }

    public static String getSourceDataCenter(IFormView view) {
        return view.getPageCache().get("SourceDataCenter");
    }

    public static String getTargetTenant(IFormView view) {
        return view.getPageCache().get("TargetTenant");
    }

    public static String getTargetDataCenter(IFormView view) {
        return view.getPageCache().get("TargetDataCenter");
    }

    /**
     * Fills the tenants, data centers and account numbers of both sides from the rule's tenant path;
     * false when the path is unknown.
     */
    public static boolean setTenantInfo(CtConvertRuleElement rule) {
        DynamicObject path = StringUtils.isBlank(rule.getTenantPath()) ? null : CtTenantPathUtils.getTenantPath(rule.getTenantPath());
        if (path == null) {
            return false;
        }
        DynamicObject source = path.getDynamicObject("sourcetenant");
        DynamicObject target = path.getDynamicObject("targettenant");
        rule.setSourceTenant(source.getString("tenantid"));
        rule.setSourceDataCenter(source.getString("accountid"));
        rule.setSourceAccountNumber(source.getString("accountnumber"));
        rule.setTargetTenant(target.getString("tenantid"));
        rule.setTargetDataCenter(target.getString("accountid"));
        rule.setTargetAccountNumber(target.getString("accountnumber"));
        return true;
    }
}
