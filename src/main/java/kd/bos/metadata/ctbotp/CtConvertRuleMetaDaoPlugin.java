/*
 * Keeps the tenant columns of a stored rule in line with its tenant path.
 */
package kd.bos.metadata.ctbotp;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.ctbotp.CtRuleCacheHelper;
import kd.bos.entity.ctbotp.CtConvertRuleElement;

public class CtConvertRuleMetaDaoPlugin {

    /**
     * Takes the source and target tenant, data center and account number from the rule's tenant
     * path into the rule and writes them to its row. A rule whose path is blank or unknown keeps
     * what it has.
     */
    public static void saveTenantInfo(CtConvertRuleMetadata meta) {
        CtConvertRuleElement rule = meta.getRuleElement();
        if (!CtRuleCacheHelper.setTenantInfo(rule)) {
            return;
        }
        DB.update(DBRoute.base, "UPDATE T_CTBOTP_CONVERTRULE SET FSOURCETENANT = ?, FSOURCEDATACENTER = ?, FSOURCEACCOUNTNUMBER = ?, "
                        + "FTARGETTENANT = ?, FTARGETDATACENTER = ?, FTARGETACCOUNTNUMBER = ?, FDATA = ? WHERE FID = ?",
                new Object[]{rule.getSourceTenant(), rule.getSourceDataCenter(), rule.getSourceAccountNumber(), rule.getTargetTenant(),
                        rule.getTargetDataCenter(), rule.getTargetAccountNumber(), SerializationUtils.toJsonString(meta), meta.getId()});
    }
}
