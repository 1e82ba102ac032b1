/*
 * Operation plugin for tenant path operations that attaches a SaveChecker validator whenever the
 * operation type is save or submit, compared case-insensitively; other operation types run without
 * it.
 */
package kd.bos.designer.ctbotp;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 租户路线 保存插件
 */
public class CtTenantPathSavePlugin extends AbstractOperationServicePlugIn {
    private static final String SAVE_STR = "save";
    private static final String SUBMIT_STR = "submit";

    /**
     * 添加验证处理
     *
     * @param e 事件
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String opType = (String) this.operateMeta.get("type");

        if (StringUtils.equalsIgnoreCase(SAVE_STR, opType) || StringUtils.equalsIgnoreCase(SUBMIT_STR, opType)) {
            e.addValidator(new SaveChecker());
        }

    }
}
