/*
 * Restricts the tree list to web APIs of one fixed group, matched by both its id and its number,
 * and limits the tree nodes to the node with that same number.
 */
package kd.bos.form.plugin.ctbotp;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @Description 跨租户webapi插件
 */
public class CtWebApiListPlugin extends AbstractTreeListPlugin {

    public void setFilter(SetFilterEvent e) {
        // Both conditions must hold, so a group with this id but a different number matches
        // nothing.
        QFilter qFilter = new QFilter("group.id", "=", 1959394011491863552L)
        .and(new QFilter("group.number", "=", "KD_CTSY_X"));

        e.getQFilters().add(qFilter);
    }


    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        getTreeModel().getTreeFilter().add(new QFilter("number", "=",
                "KD_CTSY_X"));
    }
}
