/*
 * Cross-tenant push: turns the selected source bills of the current account into target bills of
 * the rule's target tenant. Here an enabled rule's run condition and filters choose the bills and
 * rows, the values of each target bill are worked out by the rule's field map, bill type map and
 * group-by, its attachments by the attachment map, and the rule's convert plug-ins run; the target
 * account builds, saves and submits or audits the bills through its open API (SAVEBILLS). Then the
 * source sync logs are written and the report returned.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.lang3.math.NumberUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.SSyncLogService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.ctbotp.CtAttachmentPanelMapItem;
import kd.bos.entity.ctbotp.CtBillTypeMapItem;
import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.ctbotp.CtCRValByCondition;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtGroupByMode;
import kd.bos.entity.ctbotp.CtGroupByPolicy;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.plugin.convert.ICtConvertPlugIn;
import kd.bos.entity.ctbotp.plugin.convert.args.CtAfterConvertEventArgs;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.ctbotp.runtime.CtSourceBillReport;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;

public class CtConvertServiceHelper {
    private static final Log log = LogFactory.getLog(CtConvertServiceHelper.class);
    private static final String RES = "bos-ctbotp-service";
    private static final String BILLHEAD = "billhead";
    /**
     * The engine is strict, so a name the context does not have makes evaluation throw, which
     * formula turns into a KDBizException naming the expression.
     */
    private static final JexlEngine JEXL = new JexlBuilder().strict(true).arithmetic(new JexlArithmetic(false)).create();

    /** Pushes the selected bills; an asynchronous push runs in the background and returns an empty result. */
    public static CtConvertOperationResult ctPush(CtPushArgs args) {
        if (!args.isAsync()) {
            // A synchronous push returns the full report of push.
            return push(args);
        }
        // The request context is captured here and set in the new thread, so push, its queries and
        // the sync logs run as the caller's tenant, account and user.
        RequestContext ctx = RequestContext.get();
        new Thread(() -> {
            RequestContext.set(ctx);
            try {
                push(args);
            } catch (RuntimeException e) {
                // Runtime failures of the background push are only logged, because the caller
                // already holds its empty result.
                log.error(e);
            }
        }).start();
        return new CtConvertOperationResult();
    }

    /** The convert or save plug-ins named by the rule's plug-in policy, enabled ones in order. */
    public static List<Object> createPlugIns(CtConvertRuleElement rule) {
        // Plug-ins are created anew on each call, in policy order, by their no-argument
        // constructor. A class that cannot be loaded or instantiated stops the whole call with a
        // KDBizException.
        List<Object> plugIns = new ArrayList<>();
        for (CRPlugin plugIn : rule.getCtPlugInPolicy().getPlugins()) {
            if (plugIn.isEnabled() && StringUtils.isNotBlank(plugIn.getClassName())) {
                try {
                    plugIns.add(Class.forName(plugIn.getClassName().trim()).newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("转换插件%s无法加载。", "CtConvertServiceHelper_1", RES),
                            plugIn.getClassName()));
                }
            }
        }
        return plugIns;
    }

    private static CtConvertOperationResult push(CtPushArgs args) {
        // The push runs in stages: load and screen the selected bills, pick rows by the rule's
        // conditions, group bills into target bills, and convert each group. It then runs the
        // convert plug-ins, applies strict mode, sends the rest in one call, maps the reply back
        // to groups and writes one sync log per source bill.
        CtConvertOperationResult result = new CtConvertOperationResult();
        result.setStartTime(new Date());
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        result.setTargetEntityNumber(args.getTargetEntityNumber());
        result.setTargetTenantCode(args.gettTenantCode());
        result.setTargetAccountId(args.gettAccountId());
        // An unknown rule id aborts the push before anything is reported or logged.
        CtConvertRuleMetadata meta = CtConvertMetaServiceHelper.loadMeta(args.getRuleId(), false);
        if (meta == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("转换规则%s不存在。", "CtConvertServiceHelper_0", RES), args.getRuleId()));
        }
        CtConvertRuleElement rule = meta.getRuleElement();
        // Primary keys are read as text, parsed to Long and deduplicated, so a bill selected on
        // several rows is pushed once; the count is of distinct bills.
        List<Long> ids = args.getSelectedRows().stream().map(row -> Long.valueOf(String.valueOf(row.getPrimaryKeyValue())))
                .distinct().collect(Collectors.toList());
        result.getReporter().setsBillCounts(ids.size());
        Map<Object, DynamicObject> bills = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber()))) {
            bills.put(bill.getPkValue(), bill);
        }
        // When requested, the repeat check finds the bills already pushed successfully by this
        // rule to this target tenant and account; otherwise nothing counts as pushed.
        Set<Long> pushed = args.isCheckPushAgain() ? pushedIds(args, ids) : Collections.emptySet();
        List<DynamicObject> toPush = new ArrayList<>();
        for (Long id : ids) {
            // Missing and already pushed bills are reported as failures right away and take no
            // further part: no group and no sync log.
            if (bills.get(id) == null) {
                report(result, id, null, ResManager.loadKDString("源单不存在。", "CtConvertServiceHelper_2", RES));
            } else if (pushed.contains(id)) {
                report(result, id, bills.get(id), ResManager.loadKDString("源单已按此规则下推，不能重复下推。", "CtConvertServiceHelper_3", RES));
            } else {
                toPush.add(bills.get(id));
            }
        }
        // Strict mode is on unless the custom parameter ctbotp_isstrict reads exactly "false", as
        // text or Boolean. A missing parameter gives "null", so strict.
        boolean strict = !"false".equals(String.valueOf(args.getCustomParams().get("ctbotp_isstrict")));
        Map<Object, List<DynamicObject>> rows = new HashMap<>();
        Map<Object, String> leftOut = new HashMap<>();
        for (DynamicObject bill : toPush) {
            // select fills rows for every bill and returns a reason when a bill is left out. Such
            // bills still go through grouping, so each gets its own failed sync log.
            String reason = select(rule, bill, rows);
            if (reason != null) {
                leftOut.put(bill.getPkValue(), reason);
            }
        }
        // Left-out bills come back as groups of one. That lets errors be indexed like groups: a
        // left-out group starts with its reason and every other group with null.
        List<List<DynamicObject>> groups = new ArrayList<>(group(rule.getCtGroupByPolicy(), toPush, leftOut.keySet()));
        String[] errors = groups.stream().map(group -> leftOut.get(group.get(0).getPkValue())).toArray(String[]::new);
        List<JSONObject> sendBills = new ArrayList<>();
        CtExtendedDataEntitySet entitySet = new CtExtendedDataEntitySet();
        List<CtExtendedDataEntity> entities = new ArrayList<>();
        entitySet.getExtDataEntityMap().put(args.getTargetEntityNumber(), entities);
        for (int i = 0; i < groups.size(); i++) {
            List<DynamicObject> group = groups.get(i);
            // Each group carries one sync log per source bill. The logs travel in the request and
            // are completed from the reply below.
            JSONObject bill = new JSONObject().fluentPut("logs", group.stream().map(b -> log(args, (Long) b.getPkValue())).collect(Collectors.toList()));
            sendBills.add(bill);
            // A group with an error keeps its sendBills entry, so indexes still match groups, but
            // gets no data.
            if (errors[i] != null) {
                continue;
            }
            try {
                // Any runtime failure while converting, reading attachments or mapping the bill
                // type fails only this group, with the exception message as its error.
                bill.put("data", convert(rule, group, rows));
                bill.put("attachments", attachments(rule, args.getSourceEntityNumber(), group));
                CtDataEntity dataEntity = new CtDataEntity();
                // The group's first bill stands for the group, both as source bill id and for the
                // bill type.
                dataEntity.setSrcBillId((Long) group.get(0).getPkValue());
                dataEntity.getBillTypeInfo().settBillTypeId(billType(rule, group.get(0)));
                bill.put("ctDataEntity", dataEntity);
                CtExtendedDataEntity entity = new CtExtendedDataEntity(dataEntity);
                // Plug-ins see the source bills of each converted group under ConvertSource;
                // failed groups are absent from the set.
                entity.setValue("ConvertSource", group);
                entities.add(entity);
            } catch (RuntimeException e) {
                errors[i] = String.valueOf(e.getMessage());
            }
        }
        // Runs after all groups are converted, only for plug-ins implementing ICtConvertPlugIn;
        // each gets its own event args over the same entity set.
        for (Object plugIn : createPlugIns(rule)) {
            if (plugIn instanceof ICtConvertPlugIn) {
                ((ICtConvertPlugIn) plugIn).ctAfterConvert(new CtAfterConvertEventArgs(entitySet));
            }
        }
        // anyError also counts the earlier failures (missing or already pushed bills), because
        // report put them in failIds; e.g. in strict mode one missing bill of three stops the
        // other two.
        boolean anyError = !result.getReporter().getFailIds().isEmpty() || Arrays.stream(errors).anyMatch(e -> e != null);
        JSONArray toSend = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            // In strict mode every group still without an error gets the strict message. Otherwise
            // the group is queued in group order, which is also the order of the reply's data
            // rows.
            if (errors[i] == null && strict && anyError) {
                errors[i] = ResManager.loadKDString("有源单转换失败，严格模式下全部不下推。", "CtConvertServiceHelper_4", RES);
            } else if (errors[i] == null) {
                toSend.add(sendBills.get(i));
            }
        }
        // No request is made when nothing is left to send. reply then stays null, and the loop
        // below reads it only for groups without an error, of which there are none in that case.
        JSONObject reply = toSend.isEmpty() ? null : send(args, strict, toSend);
        List<SyncLog> logs = new ArrayList<>();
        // The rule's target operations decide which success lists a pushed bill joins.
        List<String> ops = CtConvertTargetServiceHelper.targetOperations(rule);
        for (int i = 0, k = 0; i < groups.size(); i++) {
            // k walks the reply's data rows, one per sent group, in send order. When status is
            // false no row is read and the group takes the reply's top-level message.
            JSONObject row = errors[i] == null && reply.getBooleanValue("status") ? reply.getJSONArray("data").getJSONObject(k++) : null;
            if (errors[i] == null) {
                // A data row whose message is null counts as success; any other message, or the
                // reply's message when status is false, becomes the group's error.
                errors[i] = row == null ? reply.getString("message") : row.getString("message");
            }
            if (errors[i] == null) {
                result.getTargetBillIds().add(row.getLong("tbillid"));
                result.getTargetCtDataObjects().add((CtDataEntity) sendBills.get(i).get("ctDataEntity"));
                for (DynamicObject bill : groups.get(i)) {
                    // Every source bill of a successful group counts as submitted or audited when
                    // the rule's target operations include submit or audit.
                    if (ops.contains("submit")) {
                        result.getReporter().getSubmitSuccessIds().add((Long) bill.getPkValue());
                    }
                    if (ops.contains("audit")) {
                        result.getReporter().getAuditSuccessIds().add((Long) bill.getPkValue());
                    }
                }
            }
            // Each source bill's log is finished here with the target bill id (0 on failure),
            // status S or F and the message, and the bill is reported. E.g. a group of two merged
            // bills gives two logs with the same tbillid.
            for (Object item : sendBills.get(i).getJSONArray("logs")) {
                SyncLog log = (SyncLog) item;
                log.setTbillId(errors[i] == null ? row.getLong("tbillid") : 0L);
                log.setStatus(errors[i] == null ? SyncStatusEnum.S.getStatus() : SyncStatusEnum.F.getStatus());
                log.setMessage(errors[i]);
                report(result, log.getSbillId(), bills.get(log.getSbillId()), errors[i]);
                logs.add(log);
            }
        }
        // Logs are saved in one batch after every group is decided, and are also returned on the
        // result.
        SSyncLogService.create().save(logs);
        result.getsSyncLogs().addAll(logs);
        // The push counts as successful when at least one source bill succeeded, even if others
        // failed.
        result.setSuccess(!result.getReporter().getSuccessIds().isEmpty());
        result.getReporter().setSuccess(result.isSuccess());
        result.setFinishedTime(new Date());
        return result;
    }

    /** Has the target account build and save the bills: its reply, {status, data: [{tbillid, message}]} or {message}. */
    private static JSONObject send(CtPushArgs args, boolean strict, JSONArray bills) {
        // Each element of bills holds the logs and, for converted groups, the data, attachments
        // and ctDataEntity built in push.
        JSONObject req = new JSONObject().fluentPut("ruleId", args.getRuleId()).fluentPut("strict", strict)
                .fluentPut("tEntityKey", args.getTargetEntityNumber()).fluentPut("bills", bills);
        String reply = CtBotpApiUtils.post(args.gettTenantCode(), args.gettAccountId(), CtApiUrlEnum.SAVEBILLS, req.toJSONString());
        // A blank reply, meaning any HTTP failure, becomes {message} without status. push reads
        // that as status false, so every sent group fails with this message.
        return StringUtils.isBlank(reply) ? new JSONObject().fluentPut("message",
                ResManager.loadKDString("调用目标租户保存目标单失败。", "CtConvertServiceHelper_5", RES)) : JSON.parseObject(reply);
    }

    private static Set<Long> pushedIds(CtPushArgs args, List<Long> ids) {
        // Only successful logs (status S) of these bills for this source entity, rule, target
        // tenant and account count, so a bill whose earlier push failed can be pushed again.
        QFilter filter = new QFilter("sbillid", "in", ids).and(new QFilter("sentitykey", "=", args.getSourceEntityNumber()))
                .and(new QFilter("ruleid", "=", args.getRuleId())).and(new QFilter("ttenantcode", "=", args.gettTenantCode()))
                .and(new QFilter("taccountid", "=", args.gettAccountId()))
                .and(new QFilter("status", "=", SyncStatusEnum.S.getStatus()));
        return QueryServiceHelper.query("bos_ctbotp_synclog_s", "sbillid", new QFilter[]{filter}).stream()
                .map(row -> row.getLong("sbillid")).collect(Collectors.toSet());
    }

    /** Bills with equal group-by values go to one target bill (all of them with mode All); a bill left out stays alone. */
    private static Collection<List<DynamicObject>> group(CtGroupByPolicy policy, List<DynamicObject> bills, Set<Object> leftOut) {
        Map<Object, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            // The map key decides the target bill. By default it is the bill's id, one bill per
            // group. A left-out bill keys on a singleton list of its id, which equals neither ""
            // nor any list of field texts.
            Object key = bill.getPkValue();
            if (leftOut.contains(key)) {
                key = Collections.singletonList(key);
            } else if (policy.getGroupByMode() == CtGroupByMode.All) {
                // Mode All puts every converting bill under the key "", giving one target bill.
                key = "";
            } else if (policy.getGroupByMode() == CtGroupByMode.ByField && StringUtils.isNotBlank(policy.getGroupByField())) {
                // ByField keys on the list of the fields' plain values, base data by number. E.g.
                // with fields "org, currency", two bills with (O1, CNY) merge and one with (O1,
                // USD) starts another group.
                key = Arrays.stream(policy.getGroupByField().split(",")).map(f -> String.valueOf(plain(bill.get(f.trim()))))
                        .collect(Collectors.toList());
            }
            // Groups keep the order in which their first bill appears.
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        return groups.values();
    }

    /**
     * The rows of the bill that convert, kept in rows by its id: the rows of the rule's link entry
     * (the bill itself when the rule names none) that meet the run condition and every enabled
     * filter; a bill without rows is checked on its header. The reason the bill is left out, null
     * when it converts.
     */
    private static String select(CtConvertRuleElement rule, DynamicObject bill, Map<Object, List<DynamicObject>> rows) {
        if (!rule.isEnabled()) {
            // A disabled rule leaves out every bill, each with the same message.
            return String.format(ResManager.loadKDString("转换规则%s未启用。", "CtConvertServiceHelper_6", RES), rule.getName().getLocaleValue());
        }
        String srcEntry = rule.getCtLinkEntityPolicy().getSourceEntryKey();
        // The rows are copied so removeIf below trims only the selection, not the bill's entry.
        // When the rule names no entry, or the bill lacks it, the bill itself is the single row.
        List<DynamicObject> srcRows = new ArrayList<>(StringUtils.isNotBlank(srcEntry) && bill.containsProperty(srcEntry)
                ? bill.getDynamicObjectCollection(srcEntry) : Collections.singletonList(bill));
        // rows is filled before the checks, so even left-out bills have an entry; convert reads it
        // only for groups without an error.
        rows.put(bill.getPkValue(), srcRows);
        List<CtCRCondition> conditions = new ArrayList<>(rule.getCtFilterPolicy().getConditionList());
        if (rule.getCtCRCondition() != null) {
            // The run condition is checked before the filters.
            conditions.add(0, rule.getCtCRCondition());
        }
        // Disabled conditions are skipped. With rows, each condition drops the rows it rejects and
        // leaves the bill out only when none remain; e.g. 3 rows of which 1 fails keeps 2. A bill
        // with an empty entry is tested once on its header.
        for (CtCRCondition condition : conditions) {
            if (condition.isEnabled() && (srcRows.isEmpty() ? !holds(condition, bill, bill)
                    : srcRows.removeIf(row -> !holds(condition, row, bill)) && srcRows.isEmpty())) {
                return String.format(ResManager.loadKDString("源单不满足转换规则的条件：%s", "CtConvertServiceHelper_7", RES),
                        condition.getDescription() == null ? "" : condition.getDescription().getLocaleValue());
            }
        }
        return null;
    }

    /** The attachments of the group's bills per target panel of the rule's attachment map. */
    private static JSONObject attachments(CtConvertRuleElement rule, String entityNumber, List<DynamicObject> group) {
        JSONObject attachments = new JSONObject();
        for (CtAttachmentPanelMapItem item : rule.getCtAttachmentPanelMapPolicy().getItems()) {
            if (StringUtils.isNotBlank(item.getSourceAttachmentPanel()) && StringUtils.isNotBlank(item.getTargetAttachmentPanel())) {
                // Several map items aimed at one target panel add to the same array, in item order
                // and then bill order.
                JSONArray files = attachments.containsKey(item.getTargetAttachmentPanel())
                        ? attachments.getJSONArray(item.getTargetAttachmentPanel()) : new JSONArray();
                group.forEach(bill -> files.addAll(AttachmentServiceHelper.getAttachments(entityNumber, bill.getPkValue(),
                        item.getSourceAttachmentPanel())));
                attachments.put(item.getTargetAttachmentPanel(), files);
            }
        }
        return attachments;
    }

    /**
     * The values of one target bill: header fields from the first bill of the group, one entry row
     * per selected row of the source bills.
     */
    private static JSONObject convert(CtConvertRuleElement rule, List<DynamicObject> group, Map<Object, List<DynamicObject>> srcRowsOf) {
        JSONObject data = new JSONObject();
        for (CtFieldMapItem item : rule.getCtFieldMapPolicy().getCtFieldMapItems()) {
            String keys = item.getTargetEntityKeys();
            // Header fields take their value from the group's first bill only; the other bills add
            // nothing to the header.
            if (BILLHEAD.equalsIgnoreCase(keys)) {
                data.put(item.getTargetFieldKey(), value(item, group.get(0), group.get(0)));
                continue;
            }
            // The entry key is the text after the last '|' of the target keys; e.g.
            // "billhead|entryentity" gives entryentity, and keys without '|' are used whole.
            String entry = keys.substring(keys.lastIndexOf('|') + 1);
            JSONArray rows = data.containsKey(entry) ? data.getJSONArray(entry) : new JSONArray();
            data.put(entry, rows);
            // i numbers rows across all bills of the group, so the n-th row of one field item is
            // the n-th row of every other item with that entry. E.g. bills with 2 and 3 selected
            // rows give 5 target rows.
            int i = 0;
            for (DynamicObject bill : group) {
                for (DynamicObject row : srcRowsOf.get(bill.getPkValue())) {
                    // The first item to reach a row index creates the row object, and later items
                    // add their field to it.
                    if (rows.size() <= i) {
                        rows.add(new JSONObject());
                    }
                    rows.getJSONObject(i++).put(item.getTargetFieldKey(), value(item, row, bill));
                }
            }
        }
        return data;
    }

    private static Object value(CtFieldMapItem item, DynamicObject row, DynamicObject bill) {
        // The convert type picks where the value comes from; any type without its own case reads
        // the source field by key.
        switch (item.getCtFieldConvertType()) {
            case CONSTANT:
                // A constant is sent as its expression text, not evaluated.
                return item.getConstant() == null ? null : item.getConstant().getExpression();
            case Formula:
                return formula(item.getFormula(), row, bill);
            case ByCondition:
                // The first condition that holds wins; if none holds, the value is null.
                for (CtCRValByCondition val : item.getValByConditions() == null ? Collections.<CtCRValByCondition>emptyList()
                        : item.getValByConditions().getItems()) {
                    if (holds(val.getCtCRCondition(), row, bill)) {
                        // Ifconstant 1 sends the formula text as is; otherwise the formula is
                        // evaluated against the row and bill.
                        return val.getIfconstant() == 1 ? val.getFormula().getExpression() : formula(val.getFormula(), row, bill);
                    }
                }
                return null;
            default:
                return read(item.getSourceFieldKey(), row, bill);
        }
    }

    /** An expression over the source fields of the row and its bill header (arithmetic, text joining). */
    private static Object formula(CRFormula formula, DynamicObject row, DynamicObject bill) {
        // A missing or blank expression gives null rather than an error.
        String exp = formula == null || formula.getExpression() == null ? "" : formula.getExpression().trim();
        if (exp.isEmpty()) {
            return null;
        }
        // Names resolve on the row first, then the header, with base data read as their number
        // through read. A name on neither is unknown to the strict engine.
        MapContext context = new MapContext() {
            @Override
            public boolean has(String name) {
                return row.containsProperty(name) || bill.containsProperty(name);
            }

            @Override
            public Object get(String name) {
                return has(name) ? read(name, row, bill) : null;
            }
        };
        try {
            // The expression is parsed on every call. JEXL errors become a KDBizException, which
            // push catches per group.
            return JEXL.createExpression(exp).evaluate(context);
        } catch (JexlException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("公式%1$s无法计算：%2$s", "CtConvertServiceHelper_8", RES),
                    exp, e.getMessage()));
        }
    }

    /**
     * Every row of the condition holds: the field's value (a base data's id) is one of the row's
     * values, a number by value. A field that neither the row nor the bill holds (an entry field
     * of a bill without rows) isn't checked.
     */
    private static boolean holds(CtCRCondition condition, DynamicObject row, DynamicObject bill) {
        // A missing condition or filter holds, as does a filter without rows.
        if (condition == null || condition.getFilterCondition() == null) {
            return true;
        }
        for (SimpleFilterRow filterRow : condition.getFilterCondition().getFilterRow()) {
            String field = filterRow.getFieldName();
            // The row's field is checked before the header's.
            DynamicObject owner = row.containsProperty(field) ? row : bill.containsProperty(field) ? bill : null;
            if (owner == null) {
                continue;
            }
            Object value = owner.get(field);
            // Base data compare by primary key and other values by text. E.g. an amount 10.00
            // against the listed "10" fails as text but matches as numbers, since BigDecimal
            // compareTo ignores scale.
            String text = String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            // A filter row with no listed values matches nothing, so it rejects every row.
            if (filterRow.getBaseDataIds().stream().map(v -> String.valueOf(v.getValue())).noneMatch(v -> text.equals(v)
                    || value instanceof Number && NumberUtils.isParsable(v) && new BigDecimal(text).compareTo(new BigDecimal(v)) == 0)) {
                return false;
            }
        }
        return true;
    }

    /** A source field of the row, else of the bill header. */
    private static Object read(String key, DynamicObject row, DynamicObject bill) {
        // The row's field takes precedence over the header's.
        return plain((row.containsProperty(key) ? row : bill).get(key));
    }

    /** Base data travel by number (their id means nothing to another tenant). */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // A base data object without a number property is sent as its id.
            return obj.containsProperty("number") ? obj.getString("number") : obj.getPkValue();
        }
        return value;
    }

    /** The target bill type of the bill's type: its own mapping, else the All/Others one, else 0. */
    private static long billType(CtConvertRuleElement rule, DynamicObject bill) {
        // A bill without a billtype property counts as type 0.
        long srcType = bill.containsProperty("billtype") ? bill.getLong("billtype") : 0L;
        long other = 0L;
        for (CtBillTypeMapItem item : rule.getCtBillTypeMapPolicy().getItems()) {
            // A Spec item matches one source type exactly and returns at once; among the other
            // items, the first non-zero target type is kept as fallback. E.g. items [Others to 5,
            // Spec 3 to 7] give 7 for type 3 and 5 for type 4.
            if ("Spec".equalsIgnoreCase(item.getSourceType())) {
                if (item.getSourceBillTypeId() == srcType) {
                    return item.getTargetBillTypeId();
                }
            } else if (other == 0L) {
                other = item.getTargetBillTypeId();
            }
        }
        return other;
    }

    private static void report(CtConvertOperationResult result, Long id, DynamicObject bill, String error) {
        CtSourceBillReport report = new CtSourceBillReport();
        report.setBillId(id);
        // A bill that was not loaded gets no bill number in its report.
        report.setBillNo(bill != null && bill.containsProperty("billno") ? bill.getString("billno") : null);
        report.setSuccess(error == null);
        report.setFailMessage(error);
        result.getBillReports().add(report);
        // Each call adds one bill report, and the id joins either the success list or the fail map
        // with its message.
        if (error == null) {
            result.getReporter().getSuccessIds().add(id);
        } else {
            result.getReporter().getFailIds().put(id, error);
        }
    }

    private static SyncLog log(CtPushArgs args, Long sBillId) {
        // Source tenant and account come from the current request context, which the background
        // thread sets before push.
        RequestContext ctx = RequestContext.get();
        SyncLog log = new SyncLog();
        log.setId(DB.genGlobalLongId());
        log.setsEntityKey(args.getSourceEntityNumber());
        log.settEntityKey(args.getTargetEntityNumber());
        log.setSbillId(sBillId);
        log.setStenantCode(ctx.getTenantId());
        log.setsAccountId(ctx.getAccountId());
        log.setTtenantCode(args.gettTenantCode());
        log.settAccountId(args.gettAccountId());
        log.setRuleId(args.getRuleId());
        log.setSyncType(args.getSyncType());
        log.setRootJobId(args.getRootJobId());
        // A trial push records the trial user when one is given; otherwise the current user.
        log.setOpUser(args.isTry() && args.getTryUser() != null ? args.getTryUser() : ctx.getCurrUserId());
        return log;
    }
}
