// Stand-in for the host platform: the driving API: what the user interface does (log in, open a form).
package kd.bos.host;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public final class Host {
    private Host() {
    }

    public static void login(String tenantId, String accountId, long userId) {
        RequestContext.set(RequestContext.create(tenantId, accountId, userId));
    }

    /** Opens a form by its definition form/<formId>.json (a list or bill form by its type) with custom parameters. */
    public static FormHandle open(String formId, Map<String, Object> customParams) {
        JSONObject def = FormMetadataCache.getFormDef(formId);
        String type = def == null ? "bill" : def.getString("type");
        FormShowParameter p = "list".equals(type) ? new ListShowParameter()
                : "bill".equals(type) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        if (customParams != null) {
            p.getCustomParams().putAll(customParams);
        }
        return open(p);
    }

    /** Opens a form with a prepared show parameter (e.g. a BillShowParameter with the pk of a stored bill). */
    public static FormHandle open(FormShowParameter parameter) {
        FormView view = FormView.open(parameter);
        if (view == null) {
            throw new IllegalArgumentException("no form definition for " + parameter.getFormId());
        }
        return new FormHandle(view);
    }
}
