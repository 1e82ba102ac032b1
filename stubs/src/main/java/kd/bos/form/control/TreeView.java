// Stand-in for the host platform: a tree control holding its nodes; treeNodeClick is the user's click on a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** Adds a node under its parent (a root when the parent is not in the tree), replacing one with its id. */
    public void addNode(TreeNode node) {
        deleteNode(node.getId());
        TreeNode parent = getNode(node.getParentid());
        if (parent == null) {
            roots.add(node);
        } else {
            parent.addChild(node);
        }
    }

    public void updateNode(TreeNode node) {
        addNode(node);
    }

    public void deleteNode(String nodeId) {
        remove(roots, nodeId);
    }

    private static boolean remove(List<TreeNode> nodes, String id) {
        if (nodes == null) {
            return false;
        }
        for (TreeNode n : nodes) {
            if (n.getId().equals(id)) {
                return nodes.remove(n);
            }
            if (remove(n.getChildren(), id)) {
                return true;
            }
        }
        return false;
    }

    public TreeNode getNode(String id) {
        return find(roots, id);
    }

    private static TreeNode find(List<TreeNode> nodes, String id) {
        for (int i = 0; id != null && nodes != null && i < nodes.size(); i++) {
            TreeNode n = nodes.get(i);
            TreeNode found = id.equals(n.getId()) ? n : find(n.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    public void treeNodeClick(String parentNodeId, String nodeId) {
        request();
        focusNodeId = nodeId;
        for (TreeNodeClickListener listener : listeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }
}
