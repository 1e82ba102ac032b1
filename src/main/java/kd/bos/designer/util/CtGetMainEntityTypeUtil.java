/*
 * Fetches a bill's main entity metadata from a remote tenant through CtBotpApiUtils.post. It
 * caches the data part of the reply as JSON in the page cache, so later calls for the same tenant,
 * account and entity on that page are served from the cache.
 */
package kd.bos.designer.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.apiparam.CtMainEntityTypeReq;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.form.IPageCache;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;

/**
 * 远程租户的实体主表信息
 */
public class CtGetMainEntityTypeUtil {

    /**
     * 先取页面缓存，再调用远程接口；实体不存在或调用失败时为null
     */
    public static MainEntityTypeDto getMainEntityType(String tenant, String accountId, String entityNumber,
                                                      IPageCache pageCache) {
        // For tenant t1, account 100 and entity bill, the key is t1_100_bill_MainDto.
        String key = tenant + "_" + accountId + "_" + entityNumber + "_MainDto";
        String json = pageCache.get(key);
        if (StringUtils.isBlank(json)) {
            CtMainEntityTypeReq req = new CtMainEntityTypeReq(entityNumber, false, false,
                    RequestContext.get().getLang().toString());
            String result = CtBotpApiUtils.post(tenant, accountId, CtApiUrlEnum.GETMAINENTITYINFO,
                    SerializationUtils.toJsonString(req));
            if (StringUtils.isBlank(result)) {
                return null;
            }
            Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
            // Success needs status to read as true and errorCode to be the text 0. Failures return
            // null and are not cached, so the next call asks again.
            if (!Boolean.parseBoolean(String.valueOf(openApiResult.get("status")))
                    || !"0".equals(String.valueOf(openApiResult.get("errorCode")))) {
                return null;
            }
            json = SerializationUtils.toJsonString(openApiResult.get("data"));
            pageCache.put(key, json);
        }
        return SerializationUtils.fromJsonString(json, MainEntityTypeDto.class);
    }
}
