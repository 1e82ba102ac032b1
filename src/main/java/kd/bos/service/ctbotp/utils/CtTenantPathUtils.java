/*
 * Looks up one tenant path record of bos_ctbotp_tenantpath by its number through the business data
 * service.
 */
package kd.bos.service.ctbotp.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 租户路线
 */
public class CtTenantPathUtils {

    /**
     * 按编码取租户路线（含源、目标租户），不存在时为null
     */
    public static DynamicObject getTenantPath(String number) {
        return BusinessDataServiceHelper.loadSingle("bos_ctbotp_tenantpath",
                new QFilter[]{new QFilter("number", "=", number)});
    }
}
