/*
 * Checks, through the platform permission service, whether the user of the current request holds a
 * permission item within an application.
 */
package kd.bos.designer.ctbotp;

import kd.bos.context.RequestContext;
import kd.bos.permission.PermissionServiceHelper;

/**
 * 转换规则权限检查
 */
public class CtConvertRuleRightChecker {

    /**
     * 当前用户在应用下是否有该权限项
     */
    public static boolean hasRight(String appId, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, permItemId);
    }
}
