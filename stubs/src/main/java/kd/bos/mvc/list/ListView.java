// Stand-in for the host platform: an open list page: the rows of the listed entity loaded from the database with the
// plug-ins' filters and order (plus linked pks), the selected rows and, for a tree list, the group tree.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final TreeModel treeModel = new TreeModel();
    private DynamicObjectCollection rows;

    public ListView(FormShowParameter parameter, JSONObject def) {
        super(parameter, def);
        ListShowParameter p = (ListShowParameter) parameter;
        if (p.getBillFormId() == null) {
            p.setBillFormId(def.getString("entity"));
        }
    }

    public MainEntityType getListEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    /** A row holds the entity's head fields and the list's own columns (the list definition's fields). */
    @Override
    protected MainEntityType entityType() {
        MainEntityType entity = getListEntityType();
        JSONObject rowDef = entity.getDefinition().clone();
        JSONArray fields = new JSONArray();
        for (JSONObject d : new JSONObject[] {rowDef, def}) {
            if (d.getJSONArray("fields") != null) {
                fields.addAll(d.getJSONArray("fields"));
            }
        }
        rowDef.put("fields", fields);
        rowDef.remove("entries");
        return EntityTypeBuilder.build(rowDef);
    }

    @Override
    protected void afterBind() {
        refresh();
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        listPlugins().forEach(p -> p.setFilter(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        List<Object> linked = ((ListShowParameter) parameter).getLinkQueryPkIds();
        MainEntityType entity = getListEntityType();
        if (!linked.isEmpty()) {
            filters.add(new QFilter(entity.getPrimaryKey().getName(), "in", linked));
        }
        MainEntityType rowType = model.getDataEntityType();
        rows = new DynamicObjectCollection(rowType);
        // This stub loads every matching bill at once and copies its head fields into a row, with
        // no paging. The platform list reads its rows a page at a time.
        for (DynamicObject bill : BusinessDataServiceHelper.load(getEntityId(), null, filters.toArray(new QFilter[0]), e.getOrderBy())) {
            DynamicObject row = new DynamicObject(rowType);
            for (DynamicProperty p : entity.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    row.set(p.getName(), bill.get(p.getName()));
                }
            }
            rows.add(row);
        }
        BeforePackageDataEvent packageEvent = new BeforePackageDataEvent(this, rows);
        listPlugins().forEach(p -> p.beforePackageData(packageEvent));
        String treeEntity = def.getString("treeEntity");
        if (treeEntity != null) {
            treeModel.getTreeFilter().clear();
            RefreshNodeEvent nodeEvent = new RefreshNodeEvent(this);
            listPlugins().stream().filter(p -> p instanceof AbstractTreeListPlugin)
                    .forEach(p -> ((AbstractTreeListPlugin) p).refreshNode(nodeEvent));
            treeModel.setNodes(Arrays.asList(BusinessDataServiceHelper.load(treeEntity, "id,number,name",
                    treeModel.getTreeFilter().toArray(new QFilter[0]), null)));
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    /** The user's selection of rows by primary key; the last one is the current row. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    /**
     * A click on a linked cell of a row: the plug-ins may cancel; otherwise the row opens for viewing in its entity's
     * page: the form its entity definition names ("form"), else the form of the entity's number.
     */
    public void hyperLinkClick(BillList list, String fieldName, Object pk) {
        int index = 0;
        while (index < rows.size() && !String.valueOf(rows.get(index).getPkValue()).equals(String.valueOf(pk))) {
            index++;
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list, fieldName, index, new ListSelectedRow(pk)));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            String page = getListEntityType().getDefinition().getString("form");
            bill.setFormId(page == null ? getEntityId() : page);
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.VIEW);
            showForm(bill);
        }
    }

    @Override
    protected MainEntityType operationType() {
        return getListEntityType();
    }

    @Override
    protected DynamicObject[] operationData() {
        return BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), getListEntityType());
    }

    @Override
    protected void afterOperation(OperationResult result) {
        refresh();
    }
}
