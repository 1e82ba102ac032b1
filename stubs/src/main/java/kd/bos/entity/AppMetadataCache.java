// Stand-in for the host platform: the applications, known from the "app" (and optional "appId") of the entity
// definitions; an app's id is its "appId", else its number.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        for (JSONObject def : EntityMetadataCache.getDefinitions().values()) {
            if (appNumber.equals(def.getString("app"))) {
                return new AppInfo(def.containsKey("appId") ? def.getString("appId") : appNumber);
            }
        }
        return null;
    }
}
