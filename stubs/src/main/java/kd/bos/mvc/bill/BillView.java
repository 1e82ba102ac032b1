// Stand-in for the host platform: an open bill page: new data, or the bill loaded by the pk of its BillShowParameter.
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView extends FormView {
    public BillView(FormShowParameter parameter, JSONObject def) {
        super(parameter, def);
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    protected MainEntityType entityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    @Override
    protected DynamicObject loadData(MainEntityType type) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
    }

    @Override
    protected void initNewData(DynamicObject data) {
        String status = ((MainEntityType) data.getDataEntityType()).getDefinition().getString("billStatus");
        if (status != null) {
            data.set(status, "A");
        }
    }
}
