/*
 * The target tenant's half of the cross-tenant push, run in the target account when the source
 * tenant calls its open API: the pushed bills are built and saved, then submitted and audited as
 * the rule's target operation says, with their attachments, tracker rows and target sync logs
 * (SAVEBILLS); the target logs are read back (QUERYRESULT) and existing target bills told (LINKDOWN).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class CtConvertTargetServiceHelper {
    private static final String RES = "bos-ctbotp-service";

    /** The operations run on a new target bill for the rule's target operation (save, submit or audit). */
    public static List<String> targetOperations(CtConvertRuleElement rule) {
        // Ops up to and including the rule's target op, in this order: submit gives [save, submit]
        // and audit gives all three; an unknown or missing op makes indexOf return -1, which
        // yields just [save].
        List<String> ops = Arrays.asList("save", "submit", "audit");
        int last = ops.indexOf(rule.getCtOptionPolicy().getTargetBillOp());
        return ops.subList(0, last < 0 ? 1 : last + 1);
    }

    /**
     * Builds one target bill per pushed bill and runs the target operations on it (all bills in one
     * transaction when strict), adds its attachments, then writes a target log per source bill and a
     * tracker row per saved source bill. Replies {tbillid, message} per bill, message null when saved.
     */
    public static JSONArray saveBills(JSONObject req) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(req.getString("tEntityKey"));
        CtConvertRuleMetadata meta = CtConvertMetaServiceHelper.loadMeta(req.getString("ruleId"), false);
        // A rule missing in this account fails the whole call before any bill, log or tracker row
        // is written.
        if (meta == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("目标租户没有转换规则%s。", "CtConvertTargetServiceHelper_0", RES),
                    req.getString("ruleId")));
        }
        CtConvertRuleElement rule = meta.getRuleElement();
        Long verId = meta.getVerId();
        // Tracker table of the target entity's link settings; when it is blank, no tracker rows
        // are written below.
        String tracker = CtConvertMetaServiceHelper.loadCtLinkSet(type.getName()).getCtTrackerTable();
        JSONArray bills = req.getJSONArray("bills");
        List<CtDataEntity> dataEntities = new ArrayList<>();
        // dataEntities.get(i) pairs with bills[i], which the bill-type step inside the loop relies
        // on.
        bills.forEach(bill -> dataEntities.add(((JSONObject) bill).getObject("ctDataEntity", CtDataEntity.class)));
        // Save plug-ins see every bill's data entity before any target bill is built.
        for (Object plugIn : CtConvertServiceHelper.createPlugIns(rule)) {
            if (plugIn instanceof ICtSavePlugIn) {
                ((ICtSavePlugIn) plugIn).beforeFieldMapping(new BeforeFieldMappingEventArgs(dataEntities));
            }
        }
        JSONArray replies = new JSONArray();
        List<String> ops = targetOperations(rule);
        boolean strict = req.getBooleanValue("strict");
        boolean failed = false;
        // Strict wraps all bills in one new transaction that each bill's TX.required below joins,
        // so one bill's rollback mark undoes the whole batch, as
        // strictPushRollsBackAtTargetWhenOneBillFails expects.
        TXHandle all = strict ? TX.requiresNew() : null;
        try {
            for (int i = 0; i < bills.size(); i++) {
                JSONObject reply = new JSONObject();
                // Added before any work, so replies stay index-aligned with bills even when a bill
                // fails.
                replies.add(reply);
                try (TXHandle tx = TX.required()) {
                    try {
                        DynamicObject obj = new DynamicObject(type);
                        fill(obj, bills.getJSONObject(i).getJSONObject("data"));
                        // A bill type id of 0 means no mapped type, and entities without a
                        // billtype property skip the step.
                        long billType = dataEntities.get(i).getBillTypeInfo().gettBillTypeId();
                        if (billType != 0L && obj.containsProperty("billtype")) {
                            obj.set("billtype", billType);
                        }
                        // Ops run in order on the same object; the first unsuccessful one throws
                        // with its messages joined, and the later ops never run.
                        for (String op : ops) {
                            OperationResult result = OperationServiceHelper.executeOperate(op, type.getName(), new DynamicObject[]{obj});
                            if (!result.isSuccess()) {
                                throw new KDBizException(String.join(" ", result.getMessages()));
                            }
                        }
                        // Recorded once every op has succeeded; in strict mode a later failure
                        // voids it, which the log loop below handles by writing 0.
                        reply.put("tbillid", obj.getPkValue());
                        JSONObject attachments = bills.getJSONObject(i).getJSONObject("attachments");
                        // Each panel key holds a list of attachment maps, uploaded to the new bill
                        // under that panel.
                        for (String panel : attachments == null ? Collections.<String>emptySet() : attachments.keySet()) {
                            AttachmentServiceHelper.upload(type.getName(), obj.getPkValue(), panel,
                                    attachments.getJSONArray(panel).stream().map(a -> (Map<String, Object>) a).collect(Collectors.toList()));
                        }
                        // One tracker row per log, so a target bill merged from several source
                        // bills links back to each of them with this rule version.
                        for (SyncLog log : logs(bills, i)) {
                            if (StringUtils.isNotBlank(tracker)) {
                                DB.update(new DBRoute(type.getDBRouteKey()), "INSERT INTO " + tracker + " (FID, FTBILLID, FRULEVERPKID, FSBILLID) "
                                        + "VALUES (?, ?, ?, ?)", new Object[]{DB.genGlobalLongId(), obj.getPkValue(), verId, log.getSbillId()});
                            }
                        }
                    } catch (RuntimeException e) {
                        // Marks rollback and records the failure instead of rethrowing, so the
                        // remaining bills still run; String.valueOf keeps the message non-null,
                        // because a null message means success below.
                        tx.markRollback();
                        failed = true;
                        reply.put("message", String.valueOf(e.getMessage()));
                    }
                }
            }
        } finally {
            // Closing the batch handle ends the strict transaction, undoing every bill once any of
            // them marked rollback.
            if (all != null) {
                all.close();
            }
        }
        List<SyncLog> logs = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            JSONObject reply = replies.getJSONObject(i);
            // Strict batch with any failure: bills that saved were rolled back too and get the
            // batch message. Example: two bills, the first saved and the second failed; both end
            // with a message, so both logs become F with tbillid 0.
            if (strict && failed && reply.getString("message") == null) {
                reply.put("message", ResManager.loadKDString("同批单据保存失败，严格模式下全部回滚。", "CtConvertTargetServiceHelper_1", RES));
            }
            String message = reply.getString("message");
            for (SyncLog log : logs(bills, i)) {
                log.setTbillId(message == null ? reply.getLong("tbillid") : 0L);
                log.setStatus(message == null ? SyncStatusEnum.S.getStatus() : SyncStatusEnum.F.getStatus());
                log.setMessage(message);
                logs.add(log);
            }
        }
        // Logs are saved after every transaction above has closed, so failed bills' logs are not
        // undone by the rollback.
        TSyncLogService.create().save(logs);
        return replies;
    }

    /** The ids among the asked ones whose bills still exist. */
    public static List<Long> linkDown(JSONObject req) {
        String entity = req.getString("entityKey");
        String pk = EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getName();
        // Ids with no row in the entity's table are dropped from the answer.
        return QueryServiceHelper.query(entity, pk, new QFilter[]{new QFilter(pk, "in", req.getJSONArray("ids").toJavaList(Long.class))})
                .stream().map(row -> row.getLong(pk)).collect(Collectors.toList());
    }

    /** The target logs of the asked ids. */
    public static List<SyncLog> queryResult(JSONObject req) {
        // Reads through a new TSyncLogService, the same store saveBills writes its logs to.
        return TSyncLogService.create().getSyncLogs(req.getJSONArray("ids").toJavaList(Long.class));
    }

    private static List<SyncLog> logs(JSONArray bills, int i) {
        // Parsed anew on each call, so the save loop and the log loop each work on their own
        // SyncLog objects.
        return bills.getJSONObject(i).getJSONArray("logs").toJavaList(SyncLog.class);
    }

    private static void fill(DynamicObject obj, JSONObject data) {
        // Walks the entity's own properties and reads data by property name, so JSON keys with no
        // matching property are ignored.
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            Object value = data.get(p.getName());
            // A missing or null value leaves the property at its default.
            if (value == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                // Each JSON row fills a new entry row by this same method, recursing into
                // sub-entries.
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                ((JSONArray) value).forEach(row -> fill(rows.addNew(), (JSONObject) row));
            } else if (p instanceof BasedataProp) {
                // Base data arrives as its number and is looked up by the number field of its base
                // entity.
                obj.set(p.getName(), BusinessDataServiceHelper.loadSingle(((BasedataProp) p).getBaseEntityId(),
                        new QFilter[]{new QFilter("number", "=", value)}));
            } else {
                // Dates arrive as epoch milliseconds and become Date; any other value is set as
                // sent.
                obj.set(p.getName(), p instanceof DateProp && value instanceof Number ? new Date(((Number) value).longValue()) : value);
            }
        }
    }
}
