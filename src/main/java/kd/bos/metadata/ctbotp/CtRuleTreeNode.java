/*
 * Node of the rule tree of one bill pair, a JSON bean kept in the designer's page cache and sent
 * to the tenants on sync. The root (id "0") holds the rules without a parent in the list; every
 * other rule sits under its parent. A node keeps its rule as design JSON whose XML holds only what
 * differs from the parent rule, so deserialize rebuilds the rule over its parent's current state.
 */
package kd.bos.metadata.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.isv.ISVService;

public class CtRuleTreeNode {
    private String id;
    private String parentId;
    private String name;
    private String tenantPath;
    private String devType;
    private String designJson;
    private boolean newed;
    private boolean changed;
    private boolean deleted;
    private boolean enabled;
    private boolean canModify;
    private LinkedHashMap<String, CtRuleTreeNode> children = new LinkedHashMap<>();

    public static CtRuleTreeNode BuildRuleTree(List<CtConvertRuleMetadata> metas) {
        CtRuleTreeNode root = new CtRuleTreeNode();
        root.setId("0");
        Map<String, CtConvertRuleMetadata> metaMap = new LinkedHashMap<>();
        metas.forEach(meta -> metaMap.put(meta.getId(), meta));
        Map<String, CtRuleTreeNode> nodes = new HashMap<>();
        String isv = ISVService.getISVInfo().getId();
        metas.forEach(meta -> root.attach(meta, metaMap, nodes, isv));
        return root;
    }

    private CtRuleTreeNode attach(CtConvertRuleMetadata meta, Map<String, CtConvertRuleMetadata> metaMap,
                                  Map<String, CtRuleTreeNode> nodes, String isv) {
        CtRuleTreeNode node = nodes.get(meta.getId());
        if (node == null) {
            CtConvertRuleMetadata parent = metaMap.get(meta.getParentId());
            node = buildRuleNode(parent, meta, isv);
            (parent == null ? this : attach(parent, metaMap, nodes, isv)).children.put(node.id, node);
            nodes.put(node.id, node);
        }
        return node;
    }

    /** A node for the rule; it may be changed when it has no ISV or the current one. */
    public static CtRuleTreeNode buildRuleNode(CtConvertRuleMetadata parent, CtConvertRuleMetadata meta, String isv) {
        CtRuleTreeNode node = new CtRuleTreeNode();
        node.id = meta.getId();
        node.parentId = meta.getParentId();
        node.name = meta.getName() == null ? "" : meta.getName().toString();
        node.tenantPath = meta.getRuleElement().getTenantPath();
        node.devType = meta.getDevType();
        node.enabled = meta.getRuleElement().isEnabled();
        node.canModify = StringUtils.isBlank(meta.getIsv()) || meta.getIsv().equals(isv);
        node.designJson = SerializationUtils.toJsonString(DesignCtConvertRuleMeta.of(meta, parent));
        return node;
    }

    public CtRuleTreeNode searchRule(String ruleId) {
        if (ruleId == null) {
            return null;
        }
        if (ruleId.equals(id)) {
            return this;
        }
        for (CtRuleTreeNode child : children.values()) {
            CtRuleTreeNode found = child.searchRule(ruleId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The whole rule of this node, rebuilt over its parent rule found under the root. */
    public CtConvertRuleMetadata deserialize(CtRuleTreeNode root) {
        DesignCtConvertRuleMeta designMeta = SerializationUtils.fromJsonString(designJson, DesignCtConvertRuleMeta.class);
        CtRuleTreeNode parentNode = StringUtils.isBlank(parentId) ? null : root.searchRule(parentId);
        CtConvertRuleMetadata parent = parentNode == null || parentNode == root ? null : parentNode.deserialize(root);
        CtConvertRuleMetadata meta = new CtConvertRuleTemplate().getMetadata(designMeta.getDataXml(), parent);
        meta.convertFromDesignMeta(designMeta);
        return meta;
    }

    /** Every node below this one, parents before their children. */
    public List<CtRuleTreeNode> mergeAllChildren() {
        List<CtRuleTreeNode> all = new ArrayList<>();
        for (CtRuleTreeNode child : children.values()) {
            all.add(child);
            all.addAll(child.mergeAllChildren());
        }
        return all;
    }

    /** The tree control node of this rule with the nodes of all rules below it. */
    public TreeNode buildTreeNodes() {
        TreeNode treeNode = buildTreeNode();
        treeNode.setChildren(new ArrayList<>());
        children.values().forEach(child -> treeNode.addChild(child.buildTreeNodes()));
        return treeNode;
    }

    public TreeNode buildTreeNode() {
        return new TreeNode(parentId, id, name);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTenantPath() { return tenantPath; }
    public void setTenantPath(String tenantPath) { this.tenantPath = tenantPath; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
    public String getDesignJson() { return designJson; }
    public void setDesignJson(String designJson) { this.designJson = designJson; }
    public boolean isNewed() { return newed; }
    public void setNewed(boolean newed) { this.newed = newed; }
    public boolean isChanged() { return changed; }
    public void setChanged(boolean changed) { this.changed = changed; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isCanModify() { return canModify; }
    public void setCanModify(boolean canModify) { this.canModify = canModify; }
    public LinkedHashMap<String, CtRuleTreeNode> getChildren() { return children; }
    public void setChildren(LinkedHashMap<String, CtRuleTreeNode> children) { this.children = children; }
}
