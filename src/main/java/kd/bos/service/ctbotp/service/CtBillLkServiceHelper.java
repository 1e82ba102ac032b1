/*
 * Finds the target bills made from the given source bills, using the source side's sync logs, and
 * can ask each target tenant which of those bills still exist. Logs are grouped by target tenant,
 * account and entity so that one LINKDOWN call covers each group. The results come back either as
 * flat target rows or as link-down nodes per source bill.
 */
package kd.bos.service.ctbotp.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 跨租户下查：按源端同步日志找出源单生成的目标单，并向目标租户确认目标单仍存在（LINKDOWN）。
 */
public class CtBillLkServiceHelper {

    /** The target bills of the source bills that still exist. */
    public static List<CtBillLkRes> getDirtBillLkDown(CtLkDownQueryArgs args) {
        List<CtBillLkRes> result = new ArrayList<>();
        // Always checks that the target bill exists; the result has one entry per matching log, so
        // two logs naming the same target give two entries.
        for (DynamicObject log : linkLogs(args.getsTenantCode(), args.getsAccountId(), args.getsEntityKey(), args.getsBillIds(), true)) {
            CtBillLkRes res = new CtBillLkRes();
            res.settTenantCode(log.getString("ttenantcode"));
            res.settAccountId(log.getString("taccountid"));
            res.settEntityKey(log.getString("tentitykey"));
            res.settBillId(log.getLong("tbillid"));
            result.add(res);
        }
        return result;
    }

    /** Per source bill with targets, its node and the target nodes (only existing targets when checkExists). */
    public static Map<Long, CtBFRowLinkDownNode> loadBillLinkDownNodes(String sTenantCode, String sAccountId, String sEntityKey,
                                                                      Long[] sBillIds, boolean checkExists) {
        Map<Long, CtBFRowLinkDownNode> nodes = new LinkedHashMap<>();
        // With checkExists false the logs are used as stored, without calling any target tenant.
        for (DynamicObject log : linkLogs(sTenantCode, sAccountId, sEntityKey, Arrays.asList(sBillIds), checkExists)) {
            Long sBillId = log.getLong("sbillid");
            CtBFRowId tRowId = new CtBFRowId(log.getString("tentitykey"), log.getLong("tbillid"));
            // A source node is created on the first log of its bill; a source bill with no log
            // gets no entry in the map.
            nodes.computeIfAbsent(sBillId, id -> new CtBFRowLinkDownNode(new CtBFRowId(sEntityKey, id)))
                    .getTNodes().put(tRowId, new CtBFRowLinkDownNode(tRowId));
        }
        return nodes;
    }

    /** The succeeded source logs of the bills; with checkExists only those whose target bill is still there. */
    private static List<DynamicObject> linkLogs(String sTenantCode, String sAccountId, String sEntityKey, List<Long> sBillIds,
                                                boolean checkExists) {
        // Only succeeded logs with a nonzero target bill id are used, meaning a target bill was
        // actually created.
        QFilter filter = new QFilter("sbillid", "in", sBillIds).and(new QFilter("stenantcode", "=", sTenantCode))
                .and(new QFilter("saccountid", "=", sAccountId)).and(new QFilter("sentitykey", "=", sEntityKey))
                .and(new QFilter("status", "=", SyncStatusEnum.S.getStatus())).and(new QFilter("tbillid", "<>", 0L));
        List<DynamicObject> logs = QueryServiceHelper.query("bos_ctbotp_synclog_s",
                "sbillid,tbillid,ttenantcode,taccountid,tentitykey", new QFilter[]{filter});
        if (!checkExists) {
            return logs;
        }
        // Grouped by tenant, account and entity; for example, three logs to entity E and one to E2
        // in the same account make two calls.
        Map<String, List<DynamicObject>> byTarget = logs.stream().collect(Collectors.groupingBy(log -> log.getString("ttenantcode")
                + "|" + log.getString("taccountid") + "|" + log.getString("tentitykey"), LinkedHashMap::new, Collectors.toList()));
        List<DynamicObject> result = new ArrayList<>();
        for (List<DynamicObject> group : byTarget.values()) {
            DynamicObject log = group.get(0);
            JSONObject req = new JSONObject().fluentPut("entityKey", log.getString("tentitykey"))
                    .fluentPut("ids", group.stream().map(row -> row.getLong("tbillid")).collect(Collectors.toList()));
            String reply = CtBotpApiUtils.post(log.getString("ttenantcode"), log.getString("taccountid"), CtApiUrlEnum.LINKDOWN, req.toJSONString());
            JSONObject json = StringUtils.isBlank(reply) ? null : JSON.parseObject(reply);
            // A blank reply or a false status treats the whole group as gone, so its logs are
            // dropped and no error is raised.
            List<Long> ids = json == null || !json.getBooleanValue("status") ? new ArrayList<>() : json.getJSONArray("data").toJavaList(Long.class);
            // The reply data lists the target ids that still exist; a log stays only when its
            // target bill id is in that list.
            group.stream().filter(row -> ids.contains(row.getLong("tbillid"))).forEach(result::add);
        }
        return result;
    }
}
