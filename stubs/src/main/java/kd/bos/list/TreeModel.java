// Stand-in for the host platform: the group tree of a tree list: its filters and the group rows loaded with them.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TreeModel {
    private final List<QFilter> treeFilter = new ArrayList<>();
    private List<DynamicObject> nodes = new ArrayList<>();

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public List<DynamicObject> getNodes() {
        return nodes;
    }

    public void setNodes(List<DynamicObject> nodes) {
        this.nodes = nodes;
    }
}
