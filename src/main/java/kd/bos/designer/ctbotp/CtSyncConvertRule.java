/*
 * Pushes a tree of cross-tenant conversion rules to the tenants named by each rule's tenant path.
 * It records the outcome per rule version in the ct_botp_rule_synclog entity. syncConvertRule
 * first writes or touches one log row per rule node through addSyncRuleRecord, then walks the
 * distinct tenant path numbers. For each path it posts the whole tree to the target tenant and,
 * only if that succeeded, to the source tenant. Each remote result is cached per tenant and
 * account, so a tenant shared by several paths is called once and later paths reuse the cached
 * result to mark statuses. updateSyncLogStatus writes S or F into targetstatus or sourcestatus and
 * never overwrites a field already at S.
 */
package kd.bos.designer.ctbotp;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElementDcBinder;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.syncdata.SyncRuleResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CtSyncConvertRule {
    /**
     * 资源前缀
     */
    private static final String BOS_CTBOTP_PLUGIN = "bos-ctbotp-formplugin";
    /**
     * 转换规则同步日志
     */
    private static final String CT_BOTP_CONVERTRULE_SYNCLOG = "ct_botp_rule_synclog";
    /**
     * 日志
     */
    private static Log log = LogFactory.getLog(CtSyncConvertRule.class);


    /**
     * 同步转换规则
     *
     * @param rootRuleNodeJson 根node
     */
    public void syncConvertRule(String rootRuleNodeJson) {

        //获取树形结构
        CtRuleTreeNode rootRuleNode = SerializationUtils.fromJsonString(rootRuleNodeJson, CtRuleTreeNode.class);

        //合并所有的子节点，得到一个列表
        List<CtRuleTreeNode> nodes = rootRuleNode.mergeAllChildren();

        //获取租户路线
        Set<String> tenantPaths = nodes.stream().map(node -> node.getTenantPath()).collect(Collectors.toSet());

        //记录同步日志
        Set<Long> verIds = addSyncRuleRecord(rootRuleNode);

        //记录结果，避免触发重复同步
        Map<String, SyncRuleResult> syncMap = new HashMap<>(16);

        // Each distinct path number is handled once. For example, with paths A to B and A to C, B
        // and C are each posted once; A is posted for the first path, and the second path reuses
        // A's cached result.
        for (String number : tenantPaths) {

            // Fresh copies of all log ids are needed per path because the sync helpers remove
            // successful ids from the set they receive, and the F marking afterwards relies on
            // what is left in that set.
            Set<Long> targetVerIds = new HashSet<>(verIds);
            Set<Long> sourceVerIds = new HashSet<>(verIds);


            //根据路线得到租户数据
            DynamicObject tenantPath = CtTenantPathUtils.getTenantPath(number);

            //租户路线不存在
            if (tenantPath == null) {
                // A number with no tenant path record is skipped without touching its log
                // statuses, which keep whatever they held before, initially A.
                continue;
            }

            DynamicObject sourceTenant = tenantPath.getDynamicObject("sourcetenant");
            DynamicObject targetTenant = tenantPath.getDynamicObject("targettenant");


            String targetTenantCode = targetTenant.getString("tenantid");
            String targetAccountId = targetTenant.getString("accountid");
            // Tenant id and account id together identify a remote endpoint, and this
            // underscore-joined key indexes the result cache; tenant t1 with account 100 gives
            // t1_100.
            String targetKey = targetTenantCode + "_" + targetAccountId;

            String sourceTenantCode = sourceTenant.getString("tenantid");
            String sourceAccountId = sourceTenant.getString("accountid");
            String sourceKey = sourceTenantCode + "_" + sourceAccountId;


            SyncRuleResult targetResult = null;
            // First time this target is seen: post to it, and the helper itself writes the S and F
            // statuses. If it throws, the exception leaves this method and the remaining paths are
            // not processed.
            if (!syncMap.containsKey(targetKey)) {
                targetResult = syncTargetConvertRule(targetTenantCode, targetAccountId, rootRuleNodeJson, targetVerIds);
                syncMap.put(targetKey, targetResult);
            } else {
                // Target already posted on an earlier path: there is no second call, and the
                // cached result is replayed onto this path's id copy. Because updateSyncLogStatus
                // never overwrites an S, rows marked successful earlier stay S.
                targetResult = syncMap.get(targetKey);
                //同步成功,从ids中排除成功了的
                if (targetResult.isSuccess()) {
                    Set<Long> syncedVerIds = targetResult.getVerIds();
                    targetVerIds.removeAll(syncedVerIds);
                    //更新下同步的状态
                    updateSyncLogStatus(syncedVerIds, "S", "targetstatus");
                }
                //未同步成功的
                if (targetVerIds.size() > 0) {
                    updateSyncLogStatus(targetVerIds, "F", "targetstatus");
                }
            }

            //下游同步成功后同步上游系统
            if (targetResult.isSuccess()) {
                // Same caching as for the target, keyed by the source tenant and account.
                if (!syncMap.containsKey(sourceKey)) {
                    SyncRuleResult sourceResult = syncSourceConvertRule(sourceTenantCode, sourceAccountId, rootRuleNodeJson, sourceVerIds);
                    syncMap.put(sourceKey, sourceResult);
                } else {
                    SyncRuleResult sourceResult = syncMap.get(sourceKey);
                    //同步成功,从ids中排除成功了的
                    if (sourceResult.isSuccess()) {
                        Set<Long> syncedVerIds = sourceResult.getVerIds();
                        sourceVerIds.removeAll(syncedVerIds);
                        //更新下同步的状态
                        updateSyncLogStatus(syncedVerIds, "S", "sourcestatus");
                    }
                    //未同步成功的
                    if (sourceVerIds.size() > 0) {
                        updateSyncLogStatus(sourceVerIds, "F", "sourcestatus");
                    }
                }
            }
        }
    }

    /**
     * 同步上游转换规则
     *
     * @param sourceTenant
     * @param sourceAccountId
     * @param rootRuleNodeJson
     * @param verIds
     * @return
     */
    public SyncRuleResult syncSourceConvertRule(String sourceTenant, String sourceAccountId, String rootRuleNodeJson, Set<Long> verIds) {
        SyncRuleResult syncResult = new SyncRuleResult();
        syncResult.setSuccess(false);
        try {
            //同步上游系统
            log.info("verIds:{}", SerializationUtils.toJsonString(verIds));

            // The request body carries the whole serialized tree under ctRuleTreeNodeJson, not
            // only the rules that concern this tenant.
            Map<String, Object> param = new HashMap<>(2);
            param.put("ctRuleTreeNodeJson", rootRuleNodeJson);

            //调用同步
            String result = CtBotpApiUtils.post(sourceTenant, sourceAccountId, CtApiUrlEnum.SYNCRULE, SerializationUtils.toJsonString(param));
            log.info("syncResult:{}", result);
            // The reply is a wrapper map whose data entry is round-tripped through JSON into a
            // SyncRuleResult; a failure anywhere in the call or the parsing takes the catch path.
            Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
            String json = SerializationUtils.toJsonString(openApiResult.get("data"));
            syncResult = SerializationUtils.fromJsonString(json, SyncRuleResult.class);
            //同步成功,从ids中排除成功了的
            if (syncResult.isSuccess()) {
                Set<Long> syncedVerIds = syncResult.getVerIds();
                // verIds is the caller's set and is changed in place: ids the remote side reported
                // are removed, so what remains is exactly what gets F.
                verIds.removeAll(syncedVerIds);
                //更新下同步的状态
                updateSyncLogStatus(syncedVerIds, "S", "sourcestatus");
            }
            //未同步成功的
            if (verIds.size() > 0) {
                updateSyncLogStatus(verIds, "F", "sourcestatus");
            }
        } catch (Exception e) {
            // Any failure marks every id still in the set as F for the source side, then rethrows
            // it as a business exception with a localized message, which also ends
            // syncConvertRule's loop.
            log.error(e);
            //未同步成功的
            if (verIds.size() > 0) {
                updateSyncLogStatus(verIds, "F", "sourcestatus");
            }
            throw new KDBizException(ResManager.loadKDString("同步上游转换规则失败。",
                    "CtConvertRuleEdit_14", BOS_CTBOTP_PLUGIN));
        }

        return syncResult;
    }


    /**
     * 同步下游转换规则
     *
     * @param targetTenant
     * @param targetAccountId
     * @param rootRuleNodeJson
     * @param verIds
     * @return
     */
    private SyncRuleResult syncTargetConvertRule(String targetTenant, String targetAccountId, String rootRuleNodeJson, Set<Long> verIds) {
        SyncRuleResult syncResult = new SyncRuleResult();
        syncResult.setSuccess(false);
        try {
            //同步下游系统
            log.info("verIds:{}", SerializationUtils.toJsonString(verIds));

            // Same request and reply handling as syncSourceConvertRule, but the outcome is written
            // to targetstatus.
            Map<String, Object> param = new HashMap<>(2);
            param.put("ctRuleTreeNodeJson", rootRuleNodeJson);

            //调用接口
            String result = CtBotpApiUtils.post(targetTenant, targetAccountId, CtApiUrlEnum.SYNCRULE, SerializationUtils.toJsonString(param));
            log.info("syncResult:{}", result);
            Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
            String json = SerializationUtils.toJsonString(openApiResult.get("data"));
            syncResult = SerializationUtils.fromJsonString(json, SyncRuleResult.class);
            //同步成功,从ids中排除成功了的
            if (syncResult.isSuccess()) {
                Set<Long> syncedVerIds = syncResult.getVerIds();
                verIds.removeAll(syncedVerIds);
                //更新下同步的状态
                updateSyncLogStatus(syncedVerIds, "S", "targetstatus");
            }
            //未同步成功的
            if (verIds.size() > 0) {
                updateSyncLogStatus(verIds, "F", "targetstatus");
            }

        } catch (Exception e) {
            // On failure every id not yet confirmed is marked F for the target side before the
            // exception is thrown; the caller gets no result, so no source sync happens for this
            // run.
            log.error(e);
            //未同步成功的
            if (verIds.size() > 0) {
                updateSyncLogStatus(verIds, "F", "targetstatus");
            }
            throw new KDBizException(ResManager.loadKDString("同步下游系统转换规则失败。",
                    "CtConvertRuleEdit_18", BOS_CTBOTP_PLUGIN));
        }

        return syncResult;
    }

    /**
     * 添加同步记录
     *
     * @param rootRuleNode 转换规则节点树
     * @return 同步记录ID集合
     */
    private Set<Long> addSyncRuleRecord(CtRuleTreeNode rootRuleNode) {
        //单据及主要字段的集合
        // The sub-type built next limits the lookup of existing rows to the id and the two audit
        // fields that change when a row already exists.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(CT_BOTP_CONVERTRULE_SYNCLOG);
        //主要字段的集合，含 id
        MainEntityType subEntityType = mainEntityType.getSubEntityType(Arrays.asList("id", "updatetime", "modifier"));

        //合并所有的子节点，得到一个列表
        List<CtRuleTreeNode> ruleNodes = rootRuleNode.mergeAllChildren();

        //同步记录ID
        Set<Long> verIds = new HashSet<>(ruleNodes.size());

        //序列化
        DcJsonSerializer convertRuleSerializer = getCtConvertRuleSerializer();

        // Keyed by log primary key, so two nodes that resolve to the same version id produce one
        // row, with the later node's values winning.
        Map<Long, DynamicObject> convertRuleSyncLogs = new HashMap<>(ruleNodes.size());
        for (CtRuleTreeNode ruleNode : ruleNodes) {
            DynamicObject syncLog;

            //根据当前的转换规则节点和另外整棵树的所有转换规则节点，从根节点开始，构建当前节点的转换规则对象
            CtConvertRuleMetadata ruleMeta = ruleNode.deserialize(rootRuleNode);

            syncLog = new DynamicObject(mainEntityType);

            // For devType 2 the log id is the rule element's ext version id, otherwise its current
            // version id; this id is what later status updates look up.
            if (ruleMeta.getDevType().equals("2")) {
                mainEntityType.getPrimaryKey().setValueFast(syncLog, ruleMeta.getRuleElement().getExtVerId()); //当前转换规则版本ID
            } else {
                mainEntityType.getPrimaryKey().setValueFast(syncLog, ruleMeta.getRuleElement().getCurrentVerId()); //当前转换规则版本ID
            }
            syncLog.set("sourcetenant", ruleMeta.getRuleElement().getSourceTenant()); //源租户
            syncLog.set("sourcedatacenter", ruleMeta.getRuleElement().getSourceDataCenter()); //源数据中心
            syncLog.set("sourcenumber", ruleMeta.getRuleElement().getSourceEntityNumber()); //源实体
            syncLog.set("targettenant", ruleMeta.getRuleElement().getTargetTenant()); //目标租户
            syncLog.set("targetdatacenter", ruleMeta.getRuleElement().getTargetDataCenter()); //目标数据中心
            syncLog.set("targetnumber", ruleMeta.getRuleElement().getTargetEntityNumber()); //目标实体
            // Both statuses start at A until a sync outcome sets S or F.
            syncLog.set("sourcestatus", 'A');
            syncLog.set("targetstatus", 'A');
            syncLog.set("ruleid", ruleMeta.getRuleElement().getId());
            // Stores the full rule metadata as JSON, written by the serializer from
            // getCtConvertRuleSerializer.
            syncLog.set("synccontent_tag", convertRuleSerializer.serializeToString(ruleMeta, null)); //转换规则元数据对象序列化（字符串）
            syncLog.set("createtime", new Date());
            syncLog.set("creater", RequestContext.get().getCurrUserId());

            //记录下来
            convertRuleSyncLogs.put((Long) syncLog.getPkValue(), syncLog);
        }

        // All version ids are returned, including those whose rows already existed, so their
        // statuses are updated in this run too.
        verIds.addAll(convertRuleSyncLogs.keySet());

        //查找
        Map<Object, DynamicObject> existMap = BusinessDataServiceHelper.loadFromCache(subEntityType, new QFilter[]{new QFilter("id", "in", convertRuleSyncLogs.keySet())});

        //更新日志
        if (existMap != null && !existMap.isEmpty()) {
            // Existing rows only get a new update time and modifier and are dropped from the
            // insert map. Their earlier statuses and content are kept, and only the remaining new
            // rows are inserted below.
            DynamicObject[] oldExists = existMap.values().toArray(new DynamicObject[0]);
            for (DynamicObject oldExist : oldExists) {

                oldExist.set("updatetime", new Date());
                oldExist.set("modifier", RequestContext.get().getCurrUserId());

                //已存在的就不再保存
                convertRuleSyncLogs.remove((Long) oldExist.getPkValue());
            }

            SaveServiceHelper.update(oldExists);
        }

        //保存
        SaveServiceHelper.save(convertRuleSyncLogs.values().toArray(new DynamicObject[0]));

        return verIds;
    }


    /**
     * 更新表中的状态
     *
     * @param ids    ids
     * @param status 状态
     */
    private void updateSyncLogStatus(Set<Long> ids, String status, String statusField) {

        // Only rows with the given ids are loaded; ids without a log row are silently ignored.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(CT_BOTP_CONVERTRULE_SYNCLOG);
        //主要字段的集合，含 id
        MainEntityType subEntityType = mainEntityType.getSubEntityType(Arrays.asList("id", statusField, "updatetime", "modifier"));

        //查找
        Map<Object, DynamicObject> existMap = BusinessDataServiceHelper.loadFromCache(subEntityType, new QFilter[]{new QFilter("id",
                "in", ids)});

        //更新状态
        if (existMap != null && !existMap.isEmpty()) {
            DynamicObject[] oldExists = existMap.values().toArray(new DynamicObject[0]);
            for (DynamicObject oldExist : oldExists) {
                // A field already at S is never downgraded, so a later F for the same version
                // leaves the success in place, while A or F can be replaced by either status.
                if(!oldExist.getString(statusField).equals("S")){
                    oldExist.set("updatetime", new Date());
                    oldExist.set(statusField, status); //状态
                    oldExist.set("modifier", RequestContext.get().getCurrUserId());
                }
            }

            // All loaded rows are written back, including the S rows that were left unchanged.
            SaveServiceHelper.update(oldExists);
        }
    }

    /**
     * 创建并设置转换规则对象序列化器
     *
     * @return 序列化器DcJsonSerializer
     */
    private static DcJsonSerializer getCtConvertRuleSerializer() {
        // A new serializer is built per addSyncRuleRecord call, bound with the convert rule
        // element binder and set to write localized values in full.
        CtConvertRuleElementDcBinder binder = new CtConvertRuleElementDcBinder();
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        serializer.setIsLocaleValueFull(true);
        return serializer;
    }

}
