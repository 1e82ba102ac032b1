// Stand-in for the host platform: the other tenants' open API, the call of the look-up URLs: keeping their signs (LOOKSIGN).
package kd.bos.openapi;

import com.alibaba.fastjson.JSONObject;

import kd.bos.service.ctbotp.look.LookUrlSignService;

class PushApi {
    private static final long SIGN_SECONDS = 600;

    /** Keeps a look-up URL's sign in this account for a while. */
    static boolean lookSign(JSONObject req) {
        LookUrlSignService.put(req.getString("sign"), req.getString("value"), SIGN_SECONDS);
        return true;
    }
}
