// Stand-in for the host platform: the host's own input dialogs (the rule XML view, the SVN login). A field starts with
// the custom parameter of its name; OK returns the field the definition names as "returnField", else all fields as a map.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;

public class HostDialogPlugin extends AbstractFormPlugin {
    @Override
    public void initialize() {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        for (String field : fields()) {
            getModel().setValue(field, getView().getFormShowParameter().getCustomParam(field));
        }
    }

    @Override
    public void click(EventObject e) {
        if ("btnok".equals(((Control) e.getSource()).getKey())) {
            String returnField = definition().getString("returnField");
            Map<String, Object> values = new HashMap<>();
            for (String field : fields()) {
                values.put(field, getModel().getValue(field));
            }
            getView().returnDataToParent(returnField == null ? values : values.get(returnField));
            getView().close();
        }
    }

    private JSONObject definition() {
        return FormMetadataCache.getFormDef(getView().getFormShowParameter().getFormId());
    }

    private String[] fields() {
        JSONArray fields = definition().getJSONArray("fields");
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.getJSONObject(i).getString("name");
        }
        return names;
    }
}
