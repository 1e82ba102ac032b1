/*
 * Rejects saving or submitting a tenant route when another route already links the same source
 * tenant to the same target tenant. initializeConfiguration decides from the operation key whether
 * validate does anything at all, so it must run first. Then validate looks up one stored route
 * with the same source and target and compares its number.
 */
package kd.bos.designer.ctbotp;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SaveChecker extends AbstractValidator {
    /**
     * Stays false unless the operation key is save or submit. In that case validate returns at
     * once and adds no messages.
     */
    boolean check = false;
    private static final String BOS_CTBOTP_TENANTPATH = "bos_ctbotp_tenantpath";
    private static final String BOS_CTBOTP_FORMPLUGIN = "bos-ctbotp-formplugin";

    @Override
    public Set<String> preparePropertys() {
        // Adds both tenant references to the loaded properties, because validate reads their
        // primary keys and numbers.
        Set<String> fields = super.preparePropertys();
        fields.add("sourcetenant");
        fields.add("targettenant");
        return fields;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        if (StringUtils.equalsIgnoreCase("save", this.getOperateKey())
                || StringUtils.equalsIgnoreCase("submit", this.getOperateKey())) {
            check = true;
        }
    }

    @Override
    public void validate() {
        if (!check) {
            return;
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String number = dataEntity.getDataEntity().getString("number");
            DynamicObject sourceTenant = dataEntity.getDataEntity().getDynamicObject("sourcetenant");
            DynamicObject targetTenant = dataEntity.getDataEntity().getDynamicObject("targettenant");

            // 不能存在另一条源租户和目标租户都相同的路线。
            QFilter[] qFilters = new QFilter[] { new QFilter("sourcetenant", "=", sourceTenant.getPkValue()),
                    new QFilter("targettenant", "=", targetTenant.getPkValue()) };
            DynamicObject tenantPath = BusinessDataServiceHelper.loadSingle(BOS_CTBOTP_TENANTPATH, qFilters);
            // For example, if route P001 already links tenant A to tenant B, saving P002 with A
            // and B fails. Re-saving P001 itself passes, because the stored number equals its own.
            if (tenantPath != null && !number.equals(tenantPath.getString("number"))) {
                String tipMessage = String.format(ResManager.loadKDString("源租户%1$s到目标租户%2$s的路线已存在。",
                        "CtTenantPathEditPlugin_0", BOS_CTBOTP_FORMPLUGIN), sourceTenant.get("number"),
                        targetTenant.get("number"));
                addMessage(dataEntity, tipMessage, tipMessage, ErrorLevel.Error);
            }
        }
    }
}
