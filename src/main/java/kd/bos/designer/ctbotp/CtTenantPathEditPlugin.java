/*
 * Form plugin for the tenant path edit page that, after data binding, hides the create, save,
 * modify, submit, audit, disable and more toolbar items unless the current tenant is the master
 * tenant.
 */
package kd.bos.designer.ctbotp;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.TenantUtils;

/**
 * 租户路线编辑页面插件
 */
public class CtTenantPathEditPlugin extends AbstractFormPlugin {

    /**
     * 绑定数据后
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //不是主控，隐藏
        if (!TenantUtils.isMasterTenant()) {
            getView().setVisible(false, "bar_new", "bar_delete", "bar_save", "bar_saveandnew", "bar_modify"
                    , "bar_submit", "bar_audit", "bar_disable", "bar_more");
        }
    }
}
