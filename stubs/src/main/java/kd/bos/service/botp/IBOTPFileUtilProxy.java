// Stand-in for the host platform: rule-file service a rule type plugs into (SVN check-in).
package kd.bos.service.botp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public interface IBOTPFileUtilProxy {
    String getConvertRuleType();

    String getWriteBackRuleType();

    String getBalanceUpdateType();

    JSONObject chickInRule(String type, JSONObject svnMsg, JSONArray idsArray, String bizAppId);
}
