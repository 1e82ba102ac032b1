/*
 * Builds a cross-tenant view link for one bill. It first registers a random one-time sign with the
 * target tenant through the LOOKSIGN call, with the bill's entity key and id as its value. Only
 * after the target accepts it does it return the landing page URL carrying that sign.
 */
package kd.bos.service.ctbotp.look;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.look.LookCreateUrlArg;
import kd.bos.exception.KDBizException;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;

/**
 * 跨租户查看链接：在目标租户登记一次性安全码（LOOKSIGN），返回打开目标租户落地页 bos_ctbotp_lookuptracker 的地址。
 */
public class LookUrlService {

    public static String getLookUrl(LookCreateUrlArg arg) {
        // A random UUID without its dashes, which leaves 32 hex characters.
        String sign = UUID.randomUUID().toString().replace("-", "");
        // The registered value is "entityKey:billId", for example "bill_a:100" for bill 100.
        JSONObject req = new JSONObject().fluentPut("sign", sign).fluentPut("value", arg.getEntityKey() + ":" + arg.getBillId());
        String reply = CtBotpApiUtils.post(arg.getTenantCode(), arg.getAccountId(), CtApiUrlEnum.LOOKSIGN, req.toJSONString());
        // A blank reply or a false status throws, so no URL is built for a sign the target did not
        // store.
        if (StringUtils.isBlank(reply) || !JSON.parseObject(reply).getBooleanValue("status")) {
            throw new KDBizException(ResManager.loadKDString("目标租户登记查看链接失败。", "LookUrlService_0", "bos-ctbotp-service"));
        }
        try {
            // The tenant, account and entity key are URL-encoded; the sign is hex and needs no
            // encoding.
            return RequestContext.get().getDomainUrl() + "/index.html?formId=bos_ctbotp_lookuptracker"
                    + "&tenantId=" + URLEncoder.encode(arg.getTenantCode(), "UTF-8") + "&accountId=" + URLEncoder.encode(arg.getAccountId(), "UTF-8")
                    + "&billFormId=" + URLEncoder.encode(arg.getEntityKey(), "UTF-8") + "&billId=" + arg.getBillId() + "&sign=" + sign;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run.
            throw new KDBizException(e.getMessage());
        }
    }
}
