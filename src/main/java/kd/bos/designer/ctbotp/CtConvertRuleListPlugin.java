/*
 * Backs the list of cross-tenant conversion rules: it hides the import, export, update-info and
 * tenant-modify buttons for non-master tenants, and fills each page row's source and target tenant
 * columns from its tenant path before the rows are packaged. Two toolbar actions are handled. One
 * refreshes entity display names through a remote open API. The other opens a modal dialog whose
 * close callback applies the chosen tenant path to the selected rules. Hyperlink clicks open the
 * rule form in a new tab. Remote entity info is cached in the page cache under a key built from
 * tenant, data center, entity number and side.
 */
package kd.bos.designer.ctbotp;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.apiparam.CtMainEntityTypeReq;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtConvertRuleMetaDaoPlugin;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.TenantUtils;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

/**
 * 单据转换规则列表插件 显示相关操作：更新规则信息、导入导出规则、修改租户等
 * 
 */
public class CtConvertRuleListPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(CtConvertRuleListPlugin.class);
    // 规则Form
    private static final String FORMID_CONVERT_RULE = "ct_botp_convertrule";
    // 操作项 更新规则转换信息
    private static final String UPDATE_INFO = "updateinfo";
    // 操作项 修改租户
    private static final String TENANT_MODIFY = "tenantmodify";
    // 修改租户界面Form
    private static final String FORMID_TENANT_MODIFY = "ct_botp_tenant_modify";
    // 弹出页面callback key值
    private static final String KEY_MODIFY = "modify";
    /**
     * 启用状态
     */
    private static final String KEY_ENABLED = "enabled";
    /**
     * 获取列表数据时要查询的字段
     */
    private static final String LISTHYPERLINK_SELECT_FIELDS = "id,sourcetenant,sourceaccountnumber,sourcedatacenter,sourceentitynumber,sourceentityname,"
        + "sbizappname,targettenant,targetaccountnumber,targetdatacenter,targetentitynumber, targetentityname, tbizappname, tenantpath";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_CTBOTP_FORMPLUGIN = "bos-ctbotp-formplugin";

    /**
     * 租户路径
     */
    private static final String KEY_TENANT_PATH = "tenantpath";

    /**
     * 来源端租户ID
     */
    private static final String KEY_SOURCE_TENANT = "sourcetenant";
    /**
     * 来源端数据中心ID
     */
    private static final String KEY_SOURCE_DATACENTER = "sourcedatacenter";
    /**
     * 来源端账套ID
     */
    private static final String KEY_SOURCE_ACCOUNTNUMBER = "sourceaccountnumber";

    /**
     * 目标端租户ID
     */
    private static final String KEY_TARGET_TENANT = "targettenant";
    /**
     * 目标端数据中心ID
     */
    private static final String KEY_TARGET_DATACENTER = "targetdatacenter";
    /**
     * 目标端账套ID
     */
    private static final String KEY_TARGET_ACCOUNTNUMBER = "targetaccountnumber";

    /**
     * 租户ID
     */
    private static final String KEY_TENANTID = "tenantid";
    /**
     * 数据中心ID
     */
    private static final String KEY_ACCOUNTID = "accountid";
    /**
     * 账套ID
     */
    private static final String KEY_ACCOUNTNUMBER = "accountnumber";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 非主租户隐藏导入导出、更新信息及修改租户按钮
        if (!TenantUtils.isMasterTenant()) {
            // The item keys hidden here include UPDATE_INFO and TENANT_MODIFY, the same constants
            // itemClick matches on, so hiding them also stops those actions being clicked.
            getView().setVisible(false, "btnexport", "btnimport", UPDATE_INFO, TENANT_MODIFY);
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection datas = e.getPageData();
        // No page data means there are no rows to normalise or enrich.
        if (datas == null) {
            return;
        }

        // 根据租户路径补充来源端、目标端租户信息；同一租户路径只查询一次，结果缓存
        Map<String, DynamicObject> tenantPathMap = new HashMap<>(16);

        // The tenant path map lives only for this call, so its caching covers the rows of the
        // current page only.
        for (DynamicObject data : datas) {
            // 不为false 一律设置为true
            if (!StringUtils.equals("0", data.getString(KEY_ENABLED))) {
                data.set(KEY_ENABLED, "1");
            }

            String tenantPathNumber = data.getString(KEY_TENANT_PATH);
            DynamicObject tenantPath = null;
            // The enabled value has already been normalised, so rows with a blank tenant path
            // still get it and are just left without tenant columns.
            if (StringUtils.isBlank(tenantPathNumber)) {
                continue;
            }
            // Because the test is get() == null, a path whose lookup returned null is looked up
            // again for each row that carries it.
            if (tenantPathMap.get(tenantPathNumber) == null) {
                tenantPath = CtTenantPathUtils.getTenantPath(data.getString(KEY_TENANT_PATH));
                tenantPathMap.put(tenantPathNumber, tenantPath);
            } else {
                tenantPath = tenantPathMap.get(tenantPathNumber);
            }
            if (tenantPath != null) {
                // The tenant path record holds sourcetenant and targettenant references. From
                // each, tenantid goes to the tenant column, accountid to the data-center column
                // and accountnumber to the account-number column.
                DynamicObject sourceTenant = (DynamicObject)tenantPath.get("sourcetenant");
                data.set(KEY_SOURCE_TENANT, sourceTenant.getString(KEY_TENANTID));
                data.set(KEY_SOURCE_DATACENTER, sourceTenant.getString(KEY_ACCOUNTID));
                data.set(KEY_SOURCE_ACCOUNTNUMBER, sourceTenant.getString(KEY_ACCOUNTNUMBER));

                DynamicObject targetTenant = (DynamicObject)tenantPath.get("targettenant");
                data.set(KEY_TARGET_TENANT, targetTenant.getString(KEY_TENANTID));
                data.set(KEY_TARGET_DATACENTER, targetTenant.getString(KEY_ACCOUNTID));
                data.set(KEY_TARGET_ACCOUNTNUMBER, targetTenant.getString(KEY_ACCOUNTNUMBER));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Keys are compared case-insensitively against the action constants.
        String barItemKey = evt.getItemKey();
        if (barItemKey.equalsIgnoreCase(UPDATE_INFO)) {
            // When the right check fails, this method returns without showing any message of its
            // own.
            if (!CtConvertRuleRightChecker.hasRight(getView().getFormShowParameter().getCheckRightAppId(),
                "4715a0df000000ac")) {
                return;
            }
            // Updating needs exactly one row; both zero and several selected rows give the same
            // tip.
            if (getSelectedRows().size() != 1) {
                getView().showTipNotification(
                    ResManager.loadKDString("请选择数据。", "CtConvertRuleListPlugin_2", BOS_CTBOTP_FORMPLUGIN));
                return;
            }
            updateInfo(getSelectedRows().get(0).getPrimaryKeyValue());
        } else if (barItemKey.equalsIgnoreCase(TENANT_MODIFY)) {
            if (!CtConvertRuleRightChecker.hasRight(getView().getFormShowParameter().getCheckRightAppId(),
                "4715a0df000000ac")) {
                return;
            }
            // Tenant change accepts one or more rows. The selection is not handed to the dialog;
            // closedCallBack reads getSelectedRows() again when the dialog closes.
            if (getSelectedRows().size() == 0) {
                getView().showTipNotification(
                    ResManager.loadKDString("请选择数据。", "CtConvertRuleListPlugin_7", BOS_CTBOTP_FORMPLUGIN));
                return;
            }
            // 弹出租户修改界面
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORMID_TENANT_MODIFY);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id KEY_MODIFY is what closedCallBack matches to route the dialog result
            // to tenantModify.
            CloseCallBack closeCallBack = new CloseCallBack(this, KEY_MODIFY);
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Other action ids are ignored. The dialog must return a HashMap whose "TenantPath" entry
        // is a DynamicObject; null return data means nothing is applied.
        if (actionId.equals(KEY_MODIFY)) {
            HashMap returnData = (HashMap)(closedCallBackEvent.getReturnData());
            if (returnData != null) {
                ListSelectedRowCollection selectedRows = getSelectedRows();
                tenantModify(selectedRows, (DynamicObject)returnData.get("TenantPath"));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消默认处理，改为打开转换规则界面
        args.setCancel(true);

        // The default handling is already cancelled, so a hyperlink event of any other type opens
        // nothing.
        if (args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            BillList billList = (BillList)(args.getHyperLinkClickEvent().getSource());
            ListSelectedRow row = ((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow();
            Object pkValue = row.getPrimaryKeyValue();

            // 构造过滤条件
            QFilter[] filters = {new QFilter(billList.getEntityType().getPrimaryKey().getName(), "=", pkValue)};

            // 查询当前规则数据
            DynamicObject dynamicObject = ORM.create().queryOne(billList.getEntityType().getName(),
                LISTHYPERLINK_SELECT_FIELDS, filters);
            // The clicked row supplies only the primary key here, so the fields needed for the
            // rule form come from a fresh query on the list's entity.
            String tenantPathNumber = dynamicObject.getString(KEY_TENANT_PATH);
            showRuleForm(getSourceInfo(dynamicObject), getTargetInfo(dynamicObject), pkValue, tenantPathNumber);
        }
    }

    private void showRuleForm(Map<String, String> sourceMap, Map<String, String> targetMap, Object ruleId,
        String tenantPathNumber) {
        // SourceBill and TargetBill hold the entity numbers copied from the row. A blank number on
        // either side stops the form from opening.
        if (StringUtils.isBlank(sourceMap.get("SourceBill"))) {
            getView().showErrorNotification(
                ResManager.loadKDString("源单的元数据不存在。", "CtConvertRuleListPlugin_0", BOS_CTBOTP_FORMPLUGIN));
            return;
        }
        if (StringUtils.isBlank(targetMap.get("TargetBill"))) {
            getView().showErrorNotification(
                ResManager.loadKDString("目标单的元数据不存在。", "CtConvertRuleListPlugin_1", BOS_CTBOTP_FORMPLUGIN));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_CONVERT_RULE);
        // The rule form opens in a new main tab. It receives the two info maps, the tenant path
        // number and the rule id, plus this list's app id as checkRightAppId for its own right
        // checks.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("sourceInfo", sourceMap);
        showParameter.setCustomParam("targetInfo", targetMap);
        showParameter.setCustomParam("tenantPathNumber", tenantPathNumber);
        showParameter.setCustomParam("ruleId", ruleId);
        showParameter.getCustomParams().put("checkRightAppId", getView().getFormShowParameter().getAppId());
        getView().showForm(showParameter);
    }

    private Map<String, String> getSourceInfo(DynamicObject dynamicObject) {
        // A capacity of 6 holds the three entries without resizing.
        Map<String, String> map = new HashMap<>(6);
        map.put("SourceBill", dynamicObject.getString("sourceentitynumber"));
        map.put("SourceBillName", dynamicObject.getString("sourceentityname"));
        map.put("SourceAppName", dynamicObject.getString("sbizappname"));
        return map;
    }

    private Map<String, String> getTargetInfo(DynamicObject dynamicObject) {
        Map<String, String> map = new HashMap<>(6);
        map.put("TargetBill", dynamicObject.getString("targetentitynumber"));
        map.put("TargetBillName", dynamicObject.getString("targetentityname"));
        map.put("TargetAppName", dynamicObject.getString("tbizappname"));
        return map;
    }

    private void updateInfo(Object pkValue) {
        // Stays true only while every remote lookup so far has succeeded; it gates each save and
        // the final success notice.
        boolean allUpdated = true;
        // 构造过滤条件
        QFilter[] filters = {new QFilter("id", "=", pkValue)};
        // Only the entity numbers of the selected row are used. loadMetas returns every rule
        // between that same source and target entity, so all such rules are updated, not just the
        // selected one.
        DynamicObject dynamicObject =
            ORM.create().queryOne("ct_botp_crlist", LISTHYPERLINK_SELECT_FIELDS, filters);
        String sourceentitynumber = dynamicObject.getString("sourceentitynumber");
        String targetentitynumber = dynamicObject.getString("targetentitynumber");

        List<CtConvertRuleMetadata> list = CtConvertMetaServiceHelper.loadMetas(sourceentitynumber, targetentitynumber);

        for (CtConvertRuleMetadata metadata : list) {

            CtConvertRuleElement ruleElement = metadata.getRuleElement();

            // 获取远程实体主表信息
            MainEntityTypeDto sourceDto = getMainEntityType(ruleElement.getSourceTenant(),
                ruleElement.getSourceDataCenter(), sourceentitynumber, false);
            MainEntityTypeDto targetDto = getMainEntityType(ruleElement.getTargetTenant(),
                ruleElement.getTargetDataCenter(), targetentitynumber, true);

            // Only the display name is taken from the remote result; it becomes the rule's source
            // entity name.
            if (sourceDto != null) {
                ruleElement.setSourceEntityName(new LocaleString(sourceDto.getDisplayName()));
            } else {
                allUpdated = false;
                getView().showErrorNotification(String.format(
                    ResManager.loadKDString("规则[%1$s]更新源单信息失败。", "CtConvertRuleListPlugin_3", BOS_CTBOTP_FORMPLUGIN),
                    ruleElement.getId()));
            }
            if (targetDto != null) {
                ruleElement.setTargetEntityName(new LocaleString(targetDto.getDisplayName()));
            } else {
                allUpdated = false;
                getView().showErrorNotification(String.format(
                    ResManager.loadKDString("规则[%1$s]更新目标单信息失败。", "CtConvertRuleListPlugin_4", BOS_CTBOTP_FORMPLUGIN),
                    ruleElement.getId()));
            }
            // Once allUpdated turns false it is not reset, so after any failed lookup no later rule in
            // the loop is saved.
            if (allUpdated) {
                CtConvertMetaServiceHelper.save(metadata);
            }
        }
        // The success notice and the list refresh happen only when every rule got both names.
        // Rules saved before a failure stay saved.
        if (allUpdated) {
            getView().showSuccessNotification(
                ResManager.loadKDString("更新单据信息成功。", "CtConvertRuleListPlugin_5", BOS_CTBOTP_FORMPLUGIN));
            refreshView();
        }
    }

    private void tenantModify(ListSelectedRowCollection selectedRows, DynamicObject tenantPath) {
        // A null tenant path or an empty selection leaves everything unchanged.
        if (tenantPath == null || selectedRows.size() == 0) {
            return;
        }
        Object[] pkValues = selectedRows.getPrimaryKeyValues();
        // The primary key values must be String instances to be copied into the String array
        // passed to batchLoadMeta.
        String[] ids = Arrays.asList(pkValues).toArray(new String[0]);
        List<CtConvertRuleMetadata> list = CtConvertMetaServiceHelper.batchLoadMeta(ids, false);
        String tenantPathNumber = tenantPath.getString("number");
        // For each rule, the new path number is set and the metadata saved, then its tenant info
        // is saved. All of this runs in a transaction opened with requiresNew, apart from any
        // transaction already open on the thread.
        try (TXHandle h = TX.requiresNew()) {
            for (CtConvertRuleMetadata metadata : list) {
                CtConvertRuleElement ruleElement = metadata.getRuleElement();
                ruleElement.setTenantPath(tenantPathNumber);
                CtConvertMetaServiceHelper.save(metadata);
                updateTenantInfo(metadata);
            }
            // The notice and refresh run inside the try block, before the transaction handle is
            // closed.
            getView().showSuccessNotification(
                ResManager.loadKDString("更新租户信息成功。", "CtConvertRuleListPlugin_6", BOS_CTBOTP_FORMPLUGIN));
            refreshView();
        }
    }

    private void refreshView() {
        // Assumes the plugin's view is a ListView.
        ListView listView = (ListView)getView();
        listView.refresh();
    }

    /**
     * 调用OpenApi接口，获取远程实体主表信息
     *
     * @param tenant 租户ID
     * @param accountId 数据中心ID
     * @param entityNumber 单据标识
     * @param isTargetBill 是否目标单
     * @return 实体主表信息，获取失败时为null
     */
    public MainEntityTypeDto getMainEntityType(String tenant, String accountId, String entityNumber,
        Boolean isTargetBill) {

        // Checks the page cache first. Only on a miss is the remote API called, and only a
        // successful answer is cached. A failed call is tried again on the next request.
        MainEntityTypeDto mainEntityTypeDto = null;
        // 先从缓存中获取，key:租户id_数据中心id_单据标识_ManinDto_S or T
        String key = getKey(tenant, accountId, entityNumber, isTargetBill);
        String mainEntityTypeJson = getPageCache().get(key);
        if (StringUtils.isBlank(mainEntityTypeJson)) {
            // 获取当前界面的语言
            String localeId = RequestContext.get().getLang().toString();
            CtMainEntityTypeReq mainEntityTypeReq = new CtMainEntityTypeReq(entityNumber, false, false, localeId);
            String result = CtBotpApiUtils.post(tenant, accountId, CtApiUrlEnum.GETMAINENTITYINFO,
                SerializationUtils.toJsonString(mainEntityTypeReq));
            // A blank response leaves mainEntityTypeDto null, which callers treat as a failed
            // lookup.
            if (StringUtils.isNotBlank(result)) {
                Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
                // Success needs status to parse as true and errorCode to equal "0". The data part
                // is re-serialised to JSON and cached, then parsed into the DTO, so cache hits
                // parse exactly the same JSON.
                if (Boolean.parseBoolean(openApiResult.get("status").toString()) && openApiResult.get("errorCode").equals("0")) {
                    getPageCache().put(key, SerializationUtils.toJsonString(openApiResult.get("data")));
                    return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")),
                        MainEntityTypeDto.class);
                }
            }
        } else {
            // On a cache hit no remote call is made.
            mainEntityTypeDto = SerializationUtils.fromJsonString(mainEntityTypeJson, MainEntityTypeDto.class);
        }

        return mainEntityTypeDto;
    }

    /**
     * Example: tenant "t1", accountId "a1", entity "bill" on the target side gives
     * "t1_a1_bill_ManinDto_T"; the source side ends in "_S".
     */
    private String getKey(String tenant, String accountId, String entityNumber, Boolean isTargetBill) {
        String key = tenant + "_" + accountId + "_" + entityNumber + "_ManinDto";
        if (isTargetBill) {
            key += "_T";
        } else {
            key += "_S";
        }
        return key;
    }

    private void updateTenantInfo(CtConvertRuleMetadata metadata) {
        // Passes the whole metadata on to CtConvertRuleMetaDaoPlugin.saveTenantInfo.
        CtConvertRuleMetaDaoPlugin.saveTenantInfo(metadata);
    }

    /**
     * 更新继承单据信息
     * 
     * @param meta
     */
    private void updateInheritTenantInfo(CtConvertRuleMetadata meta) {
        // Finds rules of type "2" whose parent is meta's id and whose tenant path is a single
        // space, then passes each through updateTenantInfo.
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT FID ");
        sBuilder.append("FROM T_CTBOTP_ConvertRule ");
        sBuilder.append("WHERE FParentId = ? and FType = ? and FTenantPath = ' ' ");// 租户信息为空，表示无租户信息，且继承基类规则信息的规则

        SqlParameter[] params = new SqlParameter[2];
        // The parameters are listed in the order of the ? placeholders: parent id first, then
        // type.
        params[0] = new SqlParameter(":FParentId", Types.VARCHAR, meta.getId());
        params[1] = new SqlParameter(":FType", Types.CHAR, "2");

        ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {

            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                // Ids are collected in the order the query returns them.
                List<String> ids = new ArrayList<>(10);
                while (rs.next()) {
                    String id = rs.getString("FID");
                    ids.add(id);
                }
                return ids;
            }

        };
        List<String> ruleIds = DB.query(DBRoute.base, sBuilder.toString(), params, action);
        // With no matching child rules, meta is left unchanged.
        if (ruleIds.isEmpty()) {
            return;
        }
        for (String ruleId : ruleIds) {
            // meta's id is overwritten for each child, so every updateTenantInfo call sees the
            // same metadata under a child's id. The caller's meta ends up holding the last child's
            // id, not its own.
            meta.setId(ruleId);
            updateTenantInfo(meta);
        }
    }

}
