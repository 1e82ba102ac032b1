/*
 * Updates source sync logs from their target tenants. Logs are grouped by target tenant and
 * account, and each group's ids are sent in one QUERYRESULT call. The returned target logs,
 * matched by id, set each stored source log's status, target bill and message, and each group is
 * saved before the next call.
 */
package kd.bos.service.ctbotp.synclog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 跨租户同步结果查询：向每条源端日志的目标租户查询目标日志（QUERYRESULT），把状态、目标单和信息写回源端日志。
 */
public class CtBotpQueryRstService {

    public static void updateCtSSyncLogResult(List<SyncLog> syncLogs) {
        // One call per tenant and account pair, in the order the pairs first appear in the list.
        Map<String, List<SyncLog>> byTarget = syncLogs.stream().collect(Collectors.groupingBy(
                log -> log.getTtenantCode() + "|" + log.gettAccountId(), LinkedHashMap::new, Collectors.toList()));
        for (List<SyncLog> logs : byTarget.values()) {
            List<Long> ids = logs.stream().map(SyncLog::getId).collect(Collectors.toList());
            String reply = CtBotpApiUtils.post(logs.get(0).getTtenantCode(), logs.get(0).gettAccountId(), CtApiUrlEnum.QUERYRESULT,
                    new JSONObject().fluentPut("ids", ids).toJSONString());
            JSONObject json = StringUtils.isBlank(reply) ? null : JSON.parseObject(reply);
            // A failed call throws, and groups saved earlier in the loop stay saved.
            if (json == null || !json.getBooleanValue("status")) {
                throw new KDBizException(String.format(ResManager.loadKDString("查询租户%s的同步结果失败。", "CtBotpQueryRstService_0",
                        "bos-ctbotp-service"), logs.get(0).getTtenantCode()));
            }
            Map<Long, SyncLog> results = json.getJSONArray("data").toJavaList(SyncLog.class).stream()
                    .collect(Collectors.toMap(SyncLog::getId, log -> log));
            DynamicObject[] rows = BusinessDataServiceHelper.load("bos_ctbotp_synclog_s", "id,status,tbillid,desc_tag",
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject row : rows) {
                // A stored log with no result in the reply is marked failed, with target bill 0
                // and a message saying the target has no such record.
                SyncLog result = results.get((Long) row.getPkValue());
                row.set("status", result == null ? SyncStatusEnum.F.getStatus() : result.getStatus());
                row.set("tbillid", result == null ? 0L : result.getTbillId());
                row.set("desc_tag", result == null ? ResManager.loadKDString("目标租户没有此同步记录。", "CtBotpQueryRstService_1",
                        "bos-ctbotp-service") : result.getMessage());
            }
            SaveServiceHelper.save(rows);
        }
    }
}
