// Stand-in for the host platform: running an operation of an entity: its operation plug-ins add validators, whose messages
// stop it; otherwise save (a bill without status gets A), submit/audit/unaudit (status B/C/A) are saved and delete deletes.
package kd.bos.mvc.form;

import java.util.Arrays;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Operations {
    /** stored: the data is an entity's (a bill or list), so the standard keys work without a definition. */
    public static OperationResult execute(boolean stored, MainEntityType type, String key, DynamicObject[] data) {
        OperationResult result = new OperationResult();
        JSONObject op = definition(type, key);
        String opType = op != null ? op.getString("type") : stored ? key : null;
        if (opType == null) {
            return result;
        }
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        JSONArray plugins = op == null ? null : op.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            try {
                // In this stub, only onAddValidators is raised on each operation plug-in. The
                // platform's operation service also raises plug-in events such as
                // onPreparePropertys, beforeExecuteOperationTransaction and
                // afterExecuteOperationTransaction around the operation.
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(plugins.getString(i)).newInstance();
                plugin.setOperateMeta(op);
                plugin.onAddValidators(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + plugins.getString(i), e);
            }
        }
        ExtendedDataEntity[] entities = Arrays.stream(data).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : args.getValidators()) {
            validator.setOperateKey(key);
            validator.setDataEntities(entities);
            validator.initializeConfiguration();
            validator.validate();
            result.getMessages().addAll(validator.getMessages());
        }
        if (!result.isSuccess()) {
            return result;
        }
        String status = type.getDefinition().getString("billStatus");
        String newStatus = "submit".equals(opType) ? "B" : "audit".equals(opType) ? "C" : "unaudit".equals(opType) ? "A" : null;
        if ("delete".equals(opType) && data.length > 0) {
            Object[] pks = Arrays.stream(data).map(DynamicObject::getPkValue).toArray();
            DeleteServiceHelper.delete(type.getName(), new QFilter[] {new QFilter(type.getPrimaryKey().getName(), "in", pks)});
        } else if ("save".equals(opType) || newStatus != null) {
            for (DynamicObject d : data) {
                if (newStatus != null && status != null) {
                    d.set(status, newStatus);
                } else if (status != null && StringUtils.isBlank(d.getString(status))) {
                    d.set(status, "A");
                }
            }
            SaveServiceHelper.save(data);
        }
        for (DynamicObject d : data) {
            result.getSuccessPkIds().add(d.getPkValue());
        }
        return result;
    }

    private static JSONObject definition(MainEntityType type, String key) {
        JSONArray ops = type.getDefinition().getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (key.equals(ops.getJSONObject(i).getString("key"))) {
                return ops.getJSONObject(i);
            }
        }
        return null;
    }
}
