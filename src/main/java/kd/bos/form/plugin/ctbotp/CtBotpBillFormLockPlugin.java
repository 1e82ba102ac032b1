/*
 * When a bill in status "A" is shown after binding, reads the rule version ids that produced it
 * from its tracker table, deserializes each conversion rule, and for rules with mirror sync turned
 * on disables the target fields and attachment panels that the rule fills. afterBindData stops
 * early unless the entity has a bill status field, the status is "A", the custom parameter
 * (default true) is on and a tracker table is configured. processFieldLocking then chains
 * getSqlBuilder, queryTcTable with the getAction handler, deserializeFromString and
 * lockFormViewField. Every lock made for one rule shares a single random policy key.
 */
package kd.bos.form.plugin.ctbotp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtConvertRuleElementDcBinder;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.form.BinderMap;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.ctbotp.utils.CtCustomParametersUtil;
import kd.bos.metadata.ctbotp.CtConvertRuleVer;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.service.metadata.CtBOTPMetadataReader;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 下游锁定单据列表字段，如果是目标单据，则需根据是否勾选镜像同步进行锁定。
 */
public class CtBotpBillFormLockPlugin  extends AbstractFormPlugin {

    /**
     * Parameter key read through CtCustomParametersUtil; a false value skips all locking for the
     * form.
     */
    private static final String BILLFORMLOCK_CUSTOM_PARAM_KEY = "CTBOTP_BILLFORMLOCK_CUSTOM_PARAM_KEY";

    @Override
    public void afterBindData(EventObject e) {
        BillView billView = (BillView) e.getSource();
        DynamicObject dynamicObject  = billView.getModel().getDataEntity();
        Long pkId = (Long)dynamicObject.getPkValue();
        BillEntityType mainType = (BillEntityType) EntityMetadataCache.getDataEntityType(billView.getFormId());
        // Entities without a bill status field are never locked.
        if (StringUtils.isBlank(mainType.getBillStatus())) {
            return;
        }
        String billStatus = dynamicObject.getString(mainType.getBillStatus());
        if (StringUtils.isBlank(billStatus)){
            return;
        }
        // Any status other than "A" leaves the form as bound.
        if (billStatus.equals("A")) {
            // 开关控制是否执行接下全流程锁定只读,默认true
            boolean lockEnabled = CtCustomParametersUtil.getCustomParameterValue(true,BILLFORMLOCK_CUSTOM_PARAM_KEY);
            if (!lockEnabled){return;}

            CtLinkSetElement linkSetElement = CtConvertMetaServiceHelper.loadCtLinkSet(billView.getFormId());
            String ctTrackerTable = linkSetElement.getCtTrackerTable();
            // A form with no tracker table has no rule history to read, so nothing is locked.
            if (StringUtils.isBlank(ctTrackerTable)){
                return;
            }
            // 通过跟踪表获取下游的规则，查询规则明细，判断字段映射策略，且附件策略的
            processFieldLocking(mainType,ctTrackerTable,pkId);
        }
    }

    private void processFieldLocking(MainEntityType targetMainType, String ctTrackerTable,Long id){
        SqlBuilder sqlBuilder = getSqlBuilder(ctTrackerTable,id);
        // An empty id list is passed, so the sharding hint is tried with no target ids.
        Set<Long> ruleVerIds = queryTcTable(targetMainType,sqlBuilder,new ArrayList<>());
        // Duplicate version ids were already merged by the Set built in getAction, so each rule is
        // loaded once.
        for(Long fid : ruleVerIds){
            CtConvertRuleVer ruleVer = CtBOTPMetadataReader.loadCtConvertRuleByFId(fid);
            DcJsonSerializer serializer = getSerializer();
            // A blank rule string yields null, which the mirror-sync check below skips.
            CtConvertRuleElement rule = deserializeFromString(serializer, ruleVer.getData());
            if (rule != null && rule.isMirrorSync()) {
                lockFormViewField(rule);
            }
        }
    }

    /**
     * Builds the text "select fruleverpkid from <table> where ftbillid = <id>"; for id 1001 the
     * tail is "where ftbillid = 1001".
     */
    private SqlBuilder getSqlBuilder(String ctTrackerTable, Long id) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fruleverpkid from ");
        sqlBuilder.append(ctTrackerTable);
        sqlBuilder.append(" where ftbillid = ");
        sqlBuilder.append(String.valueOf(id));

        return sqlBuilder;
    }
    /**
     * Queries on the entity's DB route; when a hint context is returned it is set before the query
     * and closed in finally, so it is released even if the query throws.
     */
    private Set<Long> queryTcTable(MainEntityType targetMainType,SqlBuilder sBuilder,List<Long> targetFids){
        ShardingHintContext ctx = ShardingHinter.tryHint(targetMainType, targetFids.toArray());
        Set<Long> result;
        if (ctx != null) {
            try {
                ctx.set();
                result = DB.query(new DBRoute(targetMainType.getDBRouteKey()),sBuilder,getAction());
            } finally {
                ctx.close();
            }
        } else {
            result = DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder,
                    getAction());
        }
        return result;
    }

    /**
     * Collects fruleverpkid from every row; a bill with no tracker rows gives an empty set, and
     * processFieldLocking then does nothing.
     */
    private ResultSetHandler<Set<Long>> getAction() {
        return new ResultSetHandler<Set<Long>>(){
            @Override
            public Set<Long> handle(ResultSet rs) throws SQLException {
                Set<Long> verIds = new HashSet<>(16);
                while (rs.next()) {
                    verIds.add(rs.getLong("fruleverpkid"));
                }
                return verIds;
            }
        };
    }

    /**
     * A map item locks its target only when it really supplies a value: a non-blank source field,
     * a formula with a non-blank expression, or a condition list with at least one item; other
     * items leave the field editable.
     */
    private void lockFormViewField(CtConvertRuleElement ruleElement){
        String policy = UUID.randomUUID().toString();
        for(CtFieldMapItem item : ruleElement.getCtFieldMapPolicy().getCtFieldMapItems()){
            if ((item.getConvertType().equals(CtFieldConvertType.SourceField.name()) && StringUtils.isNotBlank(item.getSourceFieldKey()))
                    ||
                    (item.getConvertType().equals(FieldConvertType.Formula.name()) && item.getFormula()!= null && StringUtils.isNotBlank(item.getFormula().getExpression()))
                    ||
                    (item.getConvertType().equals(FieldConvertType.ByCondition.name()) && item.getValByConditions()!= null && item.getValByConditions().getItems().size()>0)){
                // 单头
                if ("billhead".equalsIgnoreCase(item.getTargetEntityKeys())){
                    // Header fields are locked only when the control is a FieldEdit bound to a
                    // property whose parent is an EntityType, using row index 0.
                    Control ctl = getControl(item.getTargetFieldKey());
                    if(ctl instanceof FieldEdit && ((FieldEdit)ctl).getProperty().getParent() instanceof EntityType){
                        ((FieldEdit)ctl).setEnable(policy, false,0);
                    }
                }else{
                    String targetFieldKey = item.getTargetFieldKey();
                    // For date properties, the target key is swapped for the first control key the
                    // form's binder map lists under the lowercased field key, if there is one.
                    if ("kd.bos.entity.property.DateProp".equalsIgnoreCase(item.getTargetFieldType())){
                        BinderMap binderMap = (BinderMap)FormMetadataCache.getControl(this.getView().getEntityId(), "_bindermap_");
                        if(binderMap!=null && binderMap.getMap()!=null){
                            List<String> controlKeys = binderMap.getMap().get(targetFieldKey.toLowerCase());
                            if (controlKeys!=null && controlKeys.size()>0){
                                targetFieldKey = controlKeys.get(0);
                            }
                        }
                    }
                    Control ctl = getControl(targetFieldKey);
                    // Entry fields are disabled with -1 as the row index, and only when the
                    // property's parent is an EntryType.
                    if(ctl instanceof FieldEdit && ((FieldEdit)ctl).getProperty().getParent() instanceof  EntryType){
                        ((FieldEdit)ctl).setEnable(policy,false,-1);
                    }
                }
            }
        }
        // An attachment panel is disabled only when the mapping names both a source and a target
        // panel.
        ruleElement.getCtAttachmentPanelMapPolicy().getItems().forEach(attachmentPanelMapItem->{
            if (StringUtils.isNotBlank(attachmentPanelMapItem.getSourceAttachmentPanel()) && StringUtils.isNotBlank(attachmentPanelMapItem.getTargetAttachmentPanel())){
                this.getView().setEnable(false,attachmentPanelMapItem.getTargetAttachmentPanel());
            }
        });
    }

    /**
     * Deserializes first with full locale values; if that gives an element with a null name, it
     * deserializes again with the flag off and returns the second result.
     */
    private static CtConvertRuleElement deserializeFromString(DcJsonSerializer serializer, String ruleString) {
        if (StringUtils.isBlank(ruleString)) {
            return null;
        }
        serializer.setIsLocaleValueFull(true);
        CtConvertRuleElement ruleElement =
                (CtConvertRuleElement) serializer.deserializeFromString(ruleString, null);
        if (ruleElement.getName() == null) {
            serializer.setIsLocaleValueFull(false);
            ruleElement = (CtConvertRuleElement) serializer.deserializeFromString(ruleString, null);
        }
        return ruleElement;
    }

    /**
     * A fresh binder and serializer are built for each rule, so a locale flag turned off by
     * deserializeFromString never carries over to the next rule.
     */
    private static DcJsonSerializer getSerializer() {
        CtConvertRuleElementDcBinder binder = new CtConvertRuleElementDcBinder();
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        serializer.setIsLocaleValueFull(true);
        return serializer;
    }
}
