// Stand-in for the host platform: the base of tree-list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.TreeModel;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
