// Stand-in for the host platform: permission checks; every permission item is granted unless the setting
// kd.bos.permission.deny (comma list of permission item ids) names it.
package kd.bos.permission;

import java.util.Arrays;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String permItemId) {
        return !Arrays.asList(System.getProperty("kd.bos.permission.deny", "").replace(" ", "").split(",")).contains(permItemId);
    }
}
