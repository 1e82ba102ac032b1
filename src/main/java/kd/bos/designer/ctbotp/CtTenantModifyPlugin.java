/*
 * Handles the OK button of a tenant path dialog. It reads the tenantpath model value and warns,
 * staying open, when none is chosen. Otherwise it returns a map holding that value under the
 * TenantPath key to the opening view and closes. Subclasses hook in through addReturnData to add
 * entries or to keep the dialog open.
 */
package kd.bos.designer.ctbotp;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 修改租户路线对话框：确定时把选中的租户路线（TenantPath）返回给规则列表
 */
public class CtTenantModifyPlugin extends AbstractFormPlugin {
    protected static final String BOS_CTBOTP_PLUGIN = "bos-ctbotp-formplugin";

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, click is never called for the OK button.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObject tenantPath = (DynamicObject) getModel().getValue("tenantpath");
        if (tenantPath == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择租户路线。", "CtTenantModifyPlugin_0", BOS_CTBOTP_PLUGIN));
            return;
        }
        HashMap<String, Object> returnData = new HashMap<>(3);
        returnData.put("TenantPath", tenantPath);
        if (addReturnData(returnData, tenantPath)) {
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    /** 子类补充返回数据；返回false时对话框不关闭 */
    protected boolean addReturnData(HashMap<String, Object> returnData, DynamicObject tenantPath) {
        return true;
    }
}
