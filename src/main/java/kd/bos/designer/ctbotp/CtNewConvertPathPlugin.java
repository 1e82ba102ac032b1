/*
 * Completes the new-convert-path dialog by resolving the source bill in the path's source tenant
 * and the target bill in its target tenant. addReturnData receives the chosen tenant path from the
 * parent plug-in. It puts both results into the return data and reports whether the dialog may
 * return. getBill reads the bill number, looks up its main entity type, and shows a tip when the
 * number is blank or the bill is unknown.
 */
package kd.bos.designer.ctbotp;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.util.CtGetMainEntityTypeUtil;
import kd.bos.entity.ctbotp.dto.CtBotpEntityDto;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;

/**
 * 新增转换路线对话框：租户路线、路线源租户的源单、目标租户的目标单，确定时返回 SourceBillDto、TargetBillDto、TenantPath
 */
public class CtNewConvertPathPlugin extends CtTenantModifyPlugin {

    @Override
    protected boolean addReturnData(HashMap<String, Object> returnData, DynamicObject tenantPath) {
        CtBotpEntityDto source = getBill("sourcebill", tenantPath.getDynamicObject("sourcetenant"));
        // The target is looked up only once the source has resolved, so at most one tip appears.
        // Both keys are put even when null, and true means both bills were found.
        CtBotpEntityDto target = source == null ? null : getBill("targetbill", tenantPath.getDynamicObject("targettenant"));
        returnData.put("SourceBillDto", source);
        returnData.put("TargetBillDto", target);
        return target != null;
    }

    /** 按单据标识在该租户取单据信息，未填或不存在时提示并返回null */
    private CtBotpEntityDto getBill(String key, DynamicObject tenant) {
        String number = (String) getModel().getValue(key);
        if (StringUtils.isBlank(number)) {
            getView().showTipNotification(ResManager.loadKDString("请填写源单和目标单。", "CtNewConvertPathPlugin_0", BOS_CTBOTP_PLUGIN));
            return null;
        }
        // The tenant row supplies the tenant id and account id, and the page cache is passed to
        // the lookup.
        MainEntityTypeDto entity = CtGetMainEntityTypeUtil.getMainEntityType(tenant.getString("tenantid"),
                tenant.getString("accountid"), number, getPageCache());
        if (entity == null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("租户%1$s中不存在单据%2$s。",
                    "CtNewConvertPathPlugin_1", BOS_CTBOTP_PLUGIN), tenant.getString("tenantid"), number));
            return null;
        }
        CtBotpEntityDto bill = new CtBotpEntityDto();
        bill.setNumber(entity.getNumber());
        bill.setName(entity.getDisplayName());
        bill.setBizAppId(entity.getBizAppNumber());
        bill.setBizAppIdName(entity.getBizAppNumber());
        return bill;
    }
}
