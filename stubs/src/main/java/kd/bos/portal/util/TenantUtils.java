// Stand-in for the host platform: tenant helpers; the master tenant is named by the setting kd.bos.mastertenant.
package kd.bos.portal.util;

import kd.bos.context.RequestContext;

public class TenantUtils {
    public static boolean isMasterTenant() {
        return RequestContext.get().getTenantId().equals(System.getProperty("kd.bos.mastertenant"));
    }
}
