// Stand-in for the host platform: the other tenants' open API, the calls of the push, links and look-up URLs:
// saving pushed bills (SAVEBILLS) with their target sync logs and tracker rows, telling which bills still exist
// (LINKDOWN), reading target sync logs (QUERYRESULT) and keeping look-up URL signs (LOOKSIGN).
package kd.bos.openapi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ctbotp.sync.TSyncLogService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeFieldMappingEventArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.look.LookUrlSignService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.CtConvertServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PushApi {
    private static final String RES = "bos-ctbotp-service";
    private static final long SIGN_SECONDS = 600;

    /**
     * Builds and saves one target bill per pushed bill (all in one transaction when strict), then
     * writes a target log per source bill and a tracker row per saved source bill. Replies
     * {tbillid, message} per bill, message null when saved.
     */
    static JSONArray saveBills(JSONObject req) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(req.getString("tEntityKey"));
        CtConvertRuleMetadata meta = CtConvertMetaServiceHelper.loadMeta(req.getString("ruleId"), false);
        if (meta == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("目标租户没有转换规则%s。", "PushApi_0", RES),
                    req.getString("ruleId")));
        }
        CtConvertRuleElement rule = meta.getRuleElement();
        Long verId = meta.getVerId();
        String tracker = CtConvertMetaServiceHelper.loadCtLinkSet(type.getName()).getCtTrackerTable();
        JSONArray bills = req.getJSONArray("bills");
        List<CtDataEntity> dataEntities = new ArrayList<>();
        bills.forEach(bill -> dataEntities.add(((JSONObject) bill).getObject("ctDataEntity", CtDataEntity.class)));
        for (Object plugIn : CtConvertServiceHelper.createPlugIns(rule)) {
            if (plugIn instanceof ICtSavePlugIn) {
                ((ICtSavePlugIn) plugIn).beforeFieldMapping(new BeforeFieldMappingEventArgs(dataEntities));
            }
        }
        JSONArray replies = new JSONArray();
        boolean strict = req.getBooleanValue("strict");
        boolean failed = false;
        TXHandle all = strict ? TX.requiresNew() : null;
        try {
            for (int i = 0; i < bills.size(); i++) {
                JSONObject reply = new JSONObject();
                replies.add(reply);
                try (TXHandle tx = TX.required()) {
                    try {
                        DynamicObject obj = new DynamicObject(type);
                        fill(obj, bills.getJSONObject(i).getJSONObject("data"));
                        long billType = dataEntities.get(i).getBillTypeInfo().gettBillTypeId();
                        if (billType != 0L && obj.containsProperty("billtype")) {
                            obj.set("billtype", billType);
                        }
                        SaveServiceHelper.save(new DynamicObject[]{obj});
                        reply.put("tbillid", obj.getPkValue());
                        for (SyncLog log : logs(bills, i)) {
                            if (StringUtils.isNotBlank(tracker)) {
                                DB.update(new DBRoute(type.getDBRouteKey()), "INSERT INTO " + tracker + " (FID, FTBILLID, FRULEVERPKID, FSBILLID) "
                                        + "VALUES (?, ?, ?, ?)", new Object[]{DB.genGlobalLongId(), obj.getPkValue(), verId, log.getSbillId()});
                            }
                        }
                    } catch (RuntimeException e) {
                        tx.markRollback();
                        failed = true;
                        reply.put("message", String.valueOf(e.getMessage()));
                    }
                }
            }
        } finally {
            if (all != null) {
                all.close();
            }
        }
        List<SyncLog> logs = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            JSONObject reply = replies.getJSONObject(i);
            if (strict && failed && reply.getString("message") == null) {
                reply.put("message", ResManager.loadKDString("同批单据保存失败，严格模式下全部回滚。", "PushApi_1", RES));
            }
            String message = reply.getString("message");
            for (SyncLog log : logs(bills, i)) {
                log.setTbillId(message == null ? reply.getLong("tbillid") : 0L);
                log.setStatus(message == null ? SyncStatusEnum.S.getStatus() : SyncStatusEnum.F.getStatus());
                log.setMessage(message);
                logs.add(log);
            }
        }
        TSyncLogService.create().save(logs);
        return replies;
    }

    /** The ids among the asked ones whose bills still exist. */
    static List<Long> linkDown(JSONObject req) {
        String entity = req.getString("entityKey");
        String pk = EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getName();
        return QueryServiceHelper.query(entity, pk, new QFilter[]{new QFilter(pk, "in", req.getJSONArray("ids").toJavaList(Long.class))})
                .stream().map(row -> row.getLong(pk)).collect(Collectors.toList());
    }

    /** The target logs of the asked ids: {id, status, tbillid, message}. */
    static JSONArray queryResult(JSONObject req) {
        List<Long> ids = req.getJSONArray("ids").toJavaList(Long.class);
        JSONArray rows = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("bos_ctbotp_synclog_t", "id,status,tbillid,desc_tag",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            rows.add(new JSONObject().fluentPut("id", row.getLong("id")).fluentPut("status", row.getString("status"))
                    .fluentPut("tbillid", row.getLong("tbillid")).fluentPut("message", row.getString("desc_tag")));
        }
        return rows;
    }

    /** Keeps a look-up URL's sign in this account for a while. */
    static boolean lookSign(JSONObject req) {
        LookUrlSignService.put(req.getString("sign"), req.getString("value"), SIGN_SECONDS);
        return true;
    }

    private static List<SyncLog> logs(JSONArray bills, int i) {
        return bills.getJSONObject(i).getJSONArray("logs").toJavaList(SyncLog.class);
    }

    private static void fill(DynamicObject obj, JSONObject data) {
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            Object value = data.get(p.getName());
            if (value == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                ((JSONArray) value).forEach(row -> fill(rows.addNew(), (JSONObject) row));
            } else if (p instanceof BasedataProp) {
                obj.set(p.getName(), BusinessDataServiceHelper.loadSingle(((BasedataProp) p).getBaseEntityId(),
                        new QFilter[]{new QFilter("number", "=", value)}));
            } else {
                obj.set(p.getName(), p instanceof DateProp && value instanceof Number ? new Date(((Number) value).longValue()) : value);
            }
        }
    }
}
