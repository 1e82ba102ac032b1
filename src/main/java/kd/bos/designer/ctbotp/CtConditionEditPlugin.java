/*
 * Backs the condition dialog. On open, it turns the condition passed by the caller into entry
 * rows, each holding a field and its comma-joined values. On OK, it rebuilds the filter from those
 * rows and checks every field name against the source bill. That check goes through
 * CtSetRuleHelper with the source tenant, data center and bill passed in as custom parameters. It
 * then writes a readable description per row and returns the whole condition as JSON to the parent
 * before closing.
 */
package kd.bos.designer.ctbotp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.ctbotp.dto.DynamicPropertyDto;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 条件对话框（ct_botp_condition、ct_botp_filteradv）：每行一个源单字段及其可取的值（逗号分隔），
 * 确定时返回条件（CtCRCondition）的JSON及由各行生成的描述
 */
public class CtConditionEditPlugin extends AbstractFormPlugin {
    private static final String BOS_CTBOTP_PLUGIN = "bos-ctbotp-formplugin";
    private static final String ENTRY = "conditionentry";

    @Override
    public void initialize() {
        super.initialize();
        // Only btnok is listened to; click ignores any other control.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FilterCondition filter = getCondition().getFilterCondition();
        // A condition without a filter adds no rows, so the grid starts empty.
        for (SimpleFilterRow filterRow : filter == null ? new ArrayList<SimpleFilterRow>() : filter.getFilterRow()) {
            List<String> values = new ArrayList<>();
            // Each stored value is turned into its string form, and the values are joined with
            // commas, the same form that click splits again.
            filterRow.getBaseDataIds().forEach(v -> values.add(String.valueOf(v.getValue())));
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("fieldname", filterRow.getFieldName(), row);
            getModel().setValue("fieldvalue", String.join(",", values), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        IDataModel model = getModel();
        FilterCondition filter = new FilterCondition();
        List<String> fieldNames = new ArrayList<>();
        // A row missing its field or its value stops the whole OK with a tip; nothing is returned
        // and the dialog stays open.
        for (int row = 0; row < model.getEntryRowCount(ENTRY); row++) {
            String fieldName = (String) model.getValue("fieldname", row);
            String value = (String) model.getValue("fieldvalue", row);
            if (StringUtils.isBlank(fieldName) || StringUtils.isBlank(value)) {
                getView().showTipNotification(ResManager.loadKDString("请填写条件的字段和值。", "CtConditionEditPlugin_0", BOS_CTBOTP_PLUGIN));
                return;
            }
            SimpleFilterRow filterRow = new SimpleFilterRow();
            filterRow.setFieldName(fieldName.trim());
            // Values are split on commas and trimmed. Example: "A, B" gives the values "A" and
            // "B", while "A,,B" keeps an empty value between them.
            for (String item : value.split(",")) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(item.trim());
                filterRow.getBaseDataIds().add(filterValue);
            }
            filter.getFilterRow().add(filterRow);
            fieldNames.add(filterRow.getFieldName());
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        // One lookup for all field names at once against the source bill; the keys of the result
        // are field names.
        Map<String, DynamicPropertyDto> fields = new CtSetRuleHelper(getView(), this).fields(parameter.getCustomParam("sourceTenant"),
                parameter.getCustomParam("sourceDataCenter"), parameter.getCustomParam("sourceEntityNumber"), fieldNames);
        List<String> descriptions = new ArrayList<>();
        // fieldNames holds one name per entry row in the same order, so row also indexes the
        // model's fieldvalue for the description.
        for (int row = 0; row < fieldNames.size(); row++) {
            DynamicPropertyDto field = fields.get(fieldNames.get(row));
            // An unknown field stops the OK in the same way as a blank row.
            if (field == null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("源单没有字段%s。", "CtConditionEditPlugin_1",
                        BOS_CTBOTP_PLUGIN), fieldNames.get(row)));
                return;
            }
            // The description shows the field's display name and the value text as typed, not the
            // trimmed values.
            descriptions.add(String.format(ResManager.loadKDString("%1$s 属于 %2$s", "CtConditionEditPlugin_2", BOS_CTBOTP_PLUGIN),
                    field.getDisplayName(), model.getValue("fieldvalue", row)));
        }
        // The condition is read again from the caller's JSON, so its other properties are kept and
        // only the filter and description are replaced. With no rows, the filter is empty and the
        // description is an empty string.
        CtCRCondition condition = getCondition();
        condition.setFilterCondition(filter);
        condition.setDescription(new LocaleString(String.join(ResManager.loadKDString(" 并且 ", "CtConditionEditPlugin_3",
                BOS_CTBOTP_PLUGIN), descriptions)));
        getView().returnDataToParent(SerializationUtils.toJsonString(condition));
        getView().close();
    }

    /** 调用方传入的当前条件，没有时为新条件 */
    private CtCRCondition getCondition() {
        // A blank parameter means the caller had no condition, as when setRule stored an empty run
        // condition.
        String json = getView().getFormShowParameter().getCustomParam("condition");
        return StringUtils.isBlank(json) ? new CtCRCondition() : SerializationUtils.fromJsonString(json, CtCRCondition.class);
    }
}
