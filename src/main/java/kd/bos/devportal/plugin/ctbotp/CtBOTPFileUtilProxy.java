/*
 * Supplies the rule-type codes "ctcr", "wb" and "bur" to the BOTP file service. It hands check-in
 * requests to a new CtBOTPFileUtil built for the requested type.
 */
package kd.bos.devportal.plugin.ctbotp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.service.botp.IBOTPFileUtilProxy;

public class CtBOTPFileUtilProxy implements IBOTPFileUtilProxy {

    @Override
    public String getConvertRuleType() {
        return CtBOTPFileUtil.Type_ConvertRule;
    }

    @Override
    public String getWriteBackRuleType() {
        return CtBOTPFileUtil.Type_WriteBackRule;
    }

    @Override
    public String getBalanceUpdateType() {
        return CtBOTPFileUtil.Type_BalanceUpdateRule;
    }

    @Override
    public JSONObject chickInRule(String type, JSONObject svnMsg, JSONArray idsArray, String bizAppId) {
        return (new CtBOTPFileUtil(type)).chickInRule(svnMsg, idsArray, bizAppId);
    }

}
