/*
 * The designer's policy grids: adds, deletes and moves rows of the bill type map, plug-in, filter and
 * group-by entries, edits the run condition and filter conditions in their dialogs, and keeps the
 * plug-in JSON of a row in step with its class name and description.
 */
package kd.bos.designer.ctbotp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Holds no state beyond the view and plug-in it serves; the plug-in forwards its click,
 * item-click, hyperlink, close-callback and property-changed events to the matching methods here.
 */
public class CtFieldEventHandler {

    private static final String FORM_CONDITION = "ct_botp_condition";
    private static final String FORM_FILTERADV = "ct_botp_filteradv";
    /**
     * Operations by position: the first button key of an entry adds, and the next ones delete,
     * move up and move down.
     */
    private static final String[] OPS = {"add", "del", "up", "down"};
    /** Button key -> {entry key, operation}. */
    private static final Map<String, String[]> ROW_ACTIONS = new HashMap<>();

    static {
        rowActions("billtypemappolicy", "bar_billtype_newentry", "bar_billtype_delentry", "bar_billtype_upentry", "bar_billtype_downentry");
        rowActions("pluginpolicy", "btnaddplug", "btndelplug", "btnupplug", "btndownplug");
        rowActions("adv_filter", "advaddaction", "advdelaction", "advupaction", "advdownaction");
        // The group-by grids give only two keys, so they map to add and delete and have no move
        // buttons.
        rowActions("g_billentry", "g_billadd", "g_billdel");
        rowActions("g_entry", "g_entryadd", "g_entrydel");
        rowActions("g_subentry", "g_subentryadd", "g_subentrydel");
    }

    /**
     * Pairs each key with the operation at the same position in OPS, so at most four keys can be
     * given.
     */
    private static void rowActions(String entryKey, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            ROW_ACTIONS.put(keys[i], new String[]{entryKey, OPS[i]});
        }
    }

    private IFormView view;

    private AbstractFormPlugin plugin;

    public CtFieldEventHandler(IFormView view, AbstractFormPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    public void addClickListeners() {
        // Registers the group-by, filter and condition keys; the bill type and plug-in keys are
        // not listed here and reach Click through itemClick.
        plugin.addClickListeners("g_billadd", "g_billdel", "g_entryadd", "g_entrydel", "g_subentryadd", "g_subentrydel",
                "advaddaction", "advdelaction", "advupaction", "advdownaction", "advanced_conditions", "frunconditiondesc");
    }

    public void addHyperLinkClickListener() {
        EntryGrid grid = view.getControl("adv_filter");
        // The plug-in is cast to HyperLinkClickListener, so it must implement that interface.
        grid.addHyperClickListener((HyperLinkClickListener) plugin);
    }

    public void itemClick(ItemClickEvent evt) {
        Click(evt.getItemKey());
    }

    /**
     * Dispatches a key to the run condition dialog, the filter condition dialog or a row action
     * from ROW_ACTIONS; any other key does nothing.
     */
    public void Click(String key) {
        IDataModel model = view.getModel();
        if ("frunconditiondesc".equals(key)) {
            showConditionForm(FORM_CONDITION, model.getValue("fruncondition"));
        } else if ("advanced_conditions".equals(key) && model.getEntryCurrentRowIndex("adv_filter") >= 0) {
            // Only with a current filter row; otherwise the key falls through and, not being in
            // ROW_ACTIONS, does nothing.
            showConditionForm(FORM_FILTERADV, model.getValue("advfilterjson"));
        } else if (ROW_ACTIONS.containsKey(key)) {
            editRows(ROW_ACTIONS.get(key)[0], ROW_ACTIONS.get(key)[1]);
        }
    }

    /** A link on a filter row edits that row's condition. */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Click("advanced_conditions");
    }

    /** The condition dialogs return the condition as JSON. */
    public void closedCallBack(String actionId, Object returnData) {
        // A blank return leaves the condition fields unchanged.
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        String json = returnData.toString();
        // The description is taken from the returned condition itself, so the shown text matches
        // the stored JSON.
        String desc = SerializationUtils.fromJsonString(json, CtCRCondition.class).getDescription().getLocaleValue();
        // The action id is the dialog's form id, set in showConditionForm, and it decides which
        // pair of fields is written.
        if (FORM_CONDITION.equals(actionId)) {
            view.getModel().setValue("fruncondition", json);
            view.getModel().setValue("frunconditiondesc", desc);
        } else if (FORM_FILTERADV.equals(actionId)) {
            view.getModel().setValue("advfilterjson", json);
            view.getModel().setValue("advfilterdesc", desc);
        }
    }

    /** A plug-in row's JSON follows its class name and description. */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("f_pl_classname".equals(key) || "f_pl_description".equals(key)) {
            // Only the first change in the set is used to pick the row.
            int row = e.getChangeSet()[0].getRowIndex();
            CRPlugin p = new CRPlugin();
            p.setClassName((String) view.getModel().getValue("f_pl_classname", row));
            p.setDescription((String) view.getModel().getValue("f_pl_description", row));
            // Rebuilt from a fresh CRPlugin carrying just the class name and description of that
            // row.
            view.getModel().setValue("f_pl_plugin", SerializationUtils.toJsonString(p), row);
        }
    }

    private void showConditionForm(String formId, Object condition) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The current condition JSON and the source tenant, data center and bill are what the
        // dialog reads to prefill rows and check field names.
        parameter.setCustomParam("condition", condition);
        parameter.setCustomParam("sourceTenant", CtRuleCacheHelper.getSourceTenant(view));
        parameter.setCustomParam("sourceDataCenter", CtRuleCacheHelper.getSourceDataCenter(view));
        parameter.setCustomParam("sourceEntityNumber", CtRuleCacheHelper.getSourceEntityNumber(view));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The form id doubles as the callback action id, and the plug-in receives the callback.
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }

    /** Adds a row after the others, or deletes or moves the current row. */
    private void editRows(String entryKey, String op) {
        IDataModel model = view.getModel();
        // A negative index means no current row, and then delete and move do nothing.
        int row = model.getEntryCurrentRowIndex(entryKey);
        if ("add".equals(op)) {
            // Add ignores the current row and appends a new one.
            model.createNewEntryRow(entryKey);
        } else if ("del".equals(op) && row >= 0) {
            model.deleteEntryRow(entryKey, row);
        } else if (row >= 0) {
            // Any operation other than add and del moves the row: up targets row - 1, anything
            // else row + 1.
            int to = "up".equals(op) ? row - 1 : row + 1;
            DynamicObjectCollection rows = model.getEntryEntity(entryKey);
            // Moving the first row up or the last row down is ignored.
            if (to < 0 || to >= rows.size()) {
                return;
            }
            // Example: moving row 2 up removes it and inserts it at index 1, and the row that was
            // at index 1 shifts to index 2.
            rows.add(to, rows.remove(row));
            // seq is 1-based: the moved row gets to + 1, and the displaced row, now at the old
            // index, gets row + 1.
            rows.get(to).set("seq", to + 1);
            rows.get(row).set("seq", row + 1);
            // The selection follows the moved row, so repeated clicks keep moving it.
            model.setEntryCurrentRowIndex(entryKey, to);
        }
    }
}
