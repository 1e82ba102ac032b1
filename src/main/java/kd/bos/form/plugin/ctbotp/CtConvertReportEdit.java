/*
 * Shows a cross-tenant conversion report in a form entry and lets the user open the bills it
 * produced. When new data is created, it reads a JSON-serialized CtConvertOperationResult from the
 * page cache of the page named by the "ctconvertresultpageid" custom parameter. It then resizes
 * the "report" entry, writes one row per source bill followed by that bill's link-entity rows, and
 * sets a summary label. Clicking the look-target-bill control opens the single target bill by URL,
 * or opens a lookdown tracker form fed with link bills built from sync logs and conversion rule
 * names. Closing the form can remove the cached result from the parent page's cache.
 */
package kd.bos.form.plugin.ctbotp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ctbotp.CtBotpLinkBill;
import kd.bos.entity.ctbotp.LookBillParams;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.look.LookCreateUrlArg;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtSourceBillReport;
import kd.bos.entity.ctbotp.runtime.CtSourceRowReport;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.look.LookUrlService;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 跨租户转单报告
 */
public class CtConvertReportEdit extends AbstractFormPlugin {
    /**
     * FROM clause fragment with the t0 alias, appended by getCtBillName when it builds the rule
     * query.
     */
    private static final String FROMBOTPCONVERTRULE = " FROM T_CTBOTP_ConvertRule t0 ";
    private static final Log log = LogFactory.getLog(CtConvertReportEdit.class);
    private static final String KEY_REPORTENTRY = "report";// 报告分录
    private static final String KEY_SRCBILLNO = "srcbillno";// 源单据编码
    private static final String KEY_PushStatus = "pushstatus";// 状态;
    private static final String KEY_REPORTMESSAGE = "reportmessage";// 报告信息
    private static final String KEY_LBLREPORT = "lblreport";// 汇总提示标签
    private static final String KEY_LOOKTARGETBILL = "looktargetbill";// 查看生成的目标单
    private static final String BOS_CTBOTP_FORMPLUGIN = "bos-ctbotp-formplugin";// 多语言资源项目

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration click() would never receive events from the look-target-bill
        // control.
        this.addClickListeners(KEY_LOOKTARGETBILL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When the parent page view cannot be resolved, the entry is left with whatever rows the
        // model created by default and the summary label is not set.
        if (this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()) == null) {
            return;
        }
        // getCtConvertResult never returns null; a missing page id, view or cache entry yields an
        // empty result object.
        CtConvertOperationResult convertResult = getCtConvertResult();
        fillReportEntry(convertResult);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 嵌入容器显示时隐藏操作面板
        if (this.getView().getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                && this.getView().getControl("operatepanel") != null) {
            this.getView().setVisible(false, "operatepanel");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcCtrl = (Control) evt.getSource();
        // Control keys are compared case-insensitively.
        if (srcCtrl.getKey().equalsIgnoreCase(KEY_LOOKTARGETBILL)) {
            openTargetBills();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close; releaseResult itself decides from custom parameters whether the
        // cached result is actually removed.
        releaseResult();
    }

    /**
     * The result is read and deserialized from the page cache again on each click, so nothing from
     * afterCreateNewData is reused here.
     */
    private void openTargetBills() {
        // 获取运行时上下文
        CtConvertOperationResult convertResult = getCtConvertResult();

        // 只有一张目标单时直接打开，多张时打开下查页面，否则提示：没有关联数据
        if (convertResult != null && CollectionUtils.isNotEmpty(convertResult.getTargetBillIds())
                && convertResult.getTargetBillIds().size() == 1) {
            showBillDetail(convertResult);
        } else if (convertResult != null && CollectionUtils.isNotEmpty(convertResult.getTargetBillIds())
                && convertResult.getTargetBillIds().size() > 1) {
            // For example, target ids {101, 102} take this branch and open the tracker, while
            // {101} opens the bill directly.
            showLookUpTracker(convertResult);
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("没有关联数据。", "CtConvertReportEdit_0", BOS_CTBOTP_FORMPLUGIN));
        }
    }

    // 如果运行时上下文中目标单据ID的只有一个
    private void showBillDetail(CtConvertOperationResult ctConvertOperationResult) {
        // 获取目标单据的ID，据租户ID，账套ID，单据实体标识构造详情页面的狭义URL
        if (ctConvertOperationResult == null || CollectionUtils.isEmpty(ctConvertOperationResult.getTargetBillIds())) {
            return;
        }
        Set<Long> ids = ctConvertOperationResult.getTargetBillIds();
        String tTenantCode = ctConvertOperationResult.getTargetTenantCode();
        String tAccountId = ctConvertOperationResult.getTargetAccountId();
        String tEntityKey = ctConvertOperationResult.getTargetEntityNumber();
        // The set has exactly one element on this path, so findFirst picks that id; tenant,
        // account, entity and id are all passed to LookUrlService to form the detail page URL.
        String url = LookUrlService.getLookUrl(new LookCreateUrlArg(tTenantCode, tAccountId, tEntityKey, ids.stream().findFirst().get()));
        this.getView().openUrl(url);
    }

    private void showLookUpTracker(CtConvertOperationResult ctConvertOperationResult) {
        // 收集源单ID
        Set<Long> billIds = new HashSet<>(16);
        // The tracker is keyed by source bill ids taken from the sync logs, not by target ids;
        // several logs for the same source bill collapse into one id in the set.
        for (SyncLog syncLog : ctConvertOperationResult.getsSyncLogs()) {
            billIds.add(syncLog.getSbillId());
        }
        String ctBotpLinkBillJson = null;
        // 打开下查页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_lookuptracker");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id is derived from the sorted ids, so opening the tracker again for the same
        // set of source bills reuses the same page id.
        showParameter.setPageId(this.buildTrackFormPageId(new ArrayList<>(billIds)));
        showParameter.setCaption(ResManager.loadKDString("下查", "CtConvertReportEdit_1", BOS_CTBOTP_FORMPLUGIN));
        List<CtBotpLinkBill> ctBotpLinkBills = getCtBotpLinkBill(ctConvertOperationResult.getSourceEntityNumber(),
                billIds);
        if (CollectionUtils.isNotEmpty(ctBotpLinkBills)) {
            ctBotpLinkBillJson = SerializationUtils.serializeToBase64(getCtBotpLinkBill(
                    ctConvertOperationResult.getSourceEntityNumber(), billIds));
        }
        // The value stays null when no link bills were found; the key is still put, so the tracker
        // receives an explicit null for it.
        showParameter.getCustomParams().put("ctbotplinknodes", ctBotpLinkBillJson);
        showParameter.getCustomParams().put("lookuptype", "lookdown");
        showParameter.getCustomParams().put("HideButton", true);
        this.getView().showForm(showParameter);
    }


    /**
     *
     * @param billFormId 源单标识
     * @param billIds    源单ID
     * @return
     *
     */
    protected List<CtBotpLinkBill> getCtBotpLinkBill(String billFormId, final Set<Long> billIds) {
        // Downward lookup: billIds are source bill ids, and only targets confirmed by the link
        // service are kept.
        return getCtBotpLinkBill(false, billFormId, billIds);
    }

    /**
     *
     * @param isTrackUp  true上查（按目标单查询），false下查（按源单查询）
     * @param billFormId 单据标识
     * @param billIds    单据id
     * @return
     */
    public static List<CtBotpLinkBill> getCtBotpLinkBill(boolean isTrackUp, String billFormId, final Set<Long> billIds) {
        // 1. 获取当前登录用户的租户Id、账套Id
        RequestContext ctx = RequestContext.get();
        // The current tenant and account filter the side being queried: the target columns when
        // tracking up, the source columns when tracking down.
        String tenantId = ctx.getTenantId();
        String accountId = ctx.getAccountId();

        // 目标单信息
        String formId = null;
        QFilter qFilter = null;
        // Holds composite target keys from the link service and is filled only in lookdown mode;
        // in lookup mode it stays empty and unused.
        Set<String> tBillKeys = new HashSet<>(16);
        if (isTrackUp) {
            formId = "bos_ctbotp_synclog_t";
            // In lookup mode billIds are target bill ids, matched against the target-side sync log
            // entity.
            qFilter = new QFilter("tbillid", "in", billIds).and(new QFilter("ttenantcode", "=", tenantId))
                    .and(new QFilter("taccountid", "=", accountId)).and(new QFilter("tentitykey", "=", billFormId));
        } else {
            // 调用BOS的目标下查接口，查询目标单
            CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
            ctLkDownQueryArgs.setsTenantCode(tenantId);
            ctLkDownQueryArgs.setsAccountId(accountId);
            ctLkDownQueryArgs.setsEntityKey(billFormId);
            ctLkDownQueryArgs.setsBillIds(new ArrayList<>(billIds));
            List<CtBillLkRes> ctBillLkRes = CtBillLkServiceHelper.getDirtBillLkDown(ctLkDownQueryArgs);
            if (CollectionUtils.isEmpty(ctBillLkRes)) {
                // Returns null rather than an empty list when the link service reports no
                // downstream bills, so callers must check for null.
                return null;
            }
            for (CtBillLkRes ctBillLk : ctBillLkRes) {
                // Keys are plain concatenations; tenant "t1", account "a1", entity "bill" and id 5
                // give "t1a1bill5", matching the key rebuilt from each sync log row below.
                String tKey = getBillKey(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.gettEntityKey(),
                        ctBillLk.gettBillId());
                tBillKeys.add(tKey);
            }
            formId = "bos_ctbotp_synclog_s";
            // 2. 根据当前登录用的租户Id、账套Id、源单标识、源单Id，查询转换日志
            // 过滤条件
            qFilter = new QFilter("sbillid", "in", billIds).and(new QFilter("stenantcode", "=", tenantId))
                    .and(new QFilter("saccountid", "=", accountId)).and(new QFilter("sentitykey", "=", billFormId));
        }
        // ruleid is loaded only to look up entity names later; the other fields are copied onto
        // each CtBotpLinkBill.
        String selectPropStr = "id,sentitykey,tentitykey,sbillid,tbillid,stenantcode,saccountid,ttenantcode,taccountid,ruleid";
        DynamicObject[] billLinks = BusinessDataServiceHelper.load(formId, selectPropStr,
                new QFilter[]{qFilter});
        if (billLinks == null || billLinks.length == 0) {
            // No matching sync log rows also yields null instead of an empty list.
            return null;
        }
        // 3. 根据转换日志构造关联单据，并收集规则ID
        Set<String> ruleIds = new HashSet<>(16);
        List<CtBotpLinkBill> ctBotpLinkBills = new ArrayList<>(16);
        // Caches tenant names per target tenant code so getTenantName queries once per distinct
        // code; containsKey means a null name is cached as well.
        Map<String, String> tenantNameMap = new HashMap<>();
        for (DynamicObject billdata : billLinks) {
            CtBotpLinkBill ctBotpLinkBill = new CtBotpLinkBill();
            ctBotpLinkBill.setsEntityKey(billdata.getString("sentitykey"));
            ctBotpLinkBill.settEntityKey(billdata.getString("tentitykey"));
            ctBotpLinkBill.settBillId(billdata.getLong("tbillid"));
            ctBotpLinkBill.setsBillId(billdata.getLong("sbillid"));
            ctBotpLinkBill.setsAccountId(billdata.getString("saccountid"));
            ctBotpLinkBill.setsTenantCode(billdata.getString("stenantcode"));
            ctBotpLinkBill.settAccountId(billdata.getString("taccountid"));
            String tenantCode = billdata.getString("ttenantcode");
            ctBotpLinkBill.settTenantCode(tenantCode);
            ctBotpLinkBill.setId(billdata.getLong("id"));
            if (tenantNameMap.containsKey(tenantCode)) {
                ctBotpLinkBill.settTenantName(tenantNameMap.get(tenantCode));
            } else {
                String tenantName = getTenantName(tenantCode);
                tenantNameMap.put(tenantCode, tenantName);
                ctBotpLinkBill.settTenantName(tenantName);
            }
            // 对于目标下查，只保留查到的目标
            if (isTrackUp) {
                ctBotpLinkBills.add(ctBotpLinkBill);
            } else {
                String tKey = getBillKey(ctBotpLinkBill.gettTenantCode(), ctBotpLinkBill.gettAccountId(),
                        ctBotpLinkBill.gettEntityKey(), ctBotpLinkBill.gettBillId());
                // A sync log row whose target was not returned by the link service is dropped from
                // the result.
                if (tBillKeys.contains(tKey)) {
                    ctBotpLinkBills.add(ctBotpLinkBill);
                }
            }
            // Rule ids are collected for every log row, including rows filtered out above.
            ruleIds.add(billdata.getString("ruleid"));
        }

        Map<String, String> ctBillNameMap = getCtBillName(ruleIds);
        if (ctBillNameMap == null || ctBillNameMap.size() == 0) {
            // When no rule names are found the whole method returns null, even if link bills were
            // built.
            return null;
        }
        log.info("查询跨租户关联关系：ctBillNameMap:" + SerializationUtils.toJsonString(ctBillNameMap));
        // 4. 根据转换规则中的实体名称填充源单和目标单的实体名称
        for (CtBotpLinkBill ctBotpLinkBill : ctBotpLinkBills) {
            // Name keys are tenant code + account id + entity key with no bill id, the same shape
            // getCtBillName uses for its map keys.
            String sKey = ctBotpLinkBill.getsTenantCode() + ctBotpLinkBill.getsAccountId()
                    + ctBotpLinkBill.getsEntityKey();
            String tKey = ctBotpLinkBill.gettTenantCode() + ctBotpLinkBill.gettAccountId()
                    + ctBotpLinkBill.gettEntityKey();
            log.info("skey:" + sKey);
            log.info("tkey:" + tKey);
            // An entity with no matching rule entry gets a null name.
            ctBotpLinkBill.setsEntityName(ctBillNameMap.get(sKey));
            ctBotpLinkBill.settEntityName(ctBillNameMap.get(tKey));
            log.info("ctBotpLinkBill:" + SerializationUtils.toJsonString(ctBotpLinkBill));
        }
        return ctBotpLinkBills;
    }

    private String buildUrl(String url, String billFormId, String targetEntityNumber, Set<Long> ids, String accountId,
                            String sign) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        urlBuilder.append("?formId=");
        urlBuilder.append("bos_ctbotp_lookuptracker");
        urlBuilder.append("&billFormId=");
        urlBuilder.append(billFormId);
        urlBuilder.append("&accountId=");
        urlBuilder.append(accountId);
        urlBuilder.append("&sign=");
        urlBuilder.append(sign);
        urlBuilder.append("&customParams=");
        urlBuilder.append(SerializationUtils.toJsonString(this.getLookBillParams(targetEntityNumber, ids)));
        return urlBuilder.toString();
    }

    private LookBillParams getLookBillParams(String targetEntityNumber, Set<Long> ids) {
        LookBillParams lookBillParams = new LookBillParams();
        lookBillParams.setIds(new ArrayList<>(ids));
        lookBillParams.setEntityKey(targetEntityNumber);
        lookBillParams.setLookBill(true);
        return lookBillParams;
    }

    /**
     * Two passes follow. The first counts rows: each bill contributes 1, plus its link-entity
     * reports, plus every row in each dependent-entity list. For example, a bill with 2 link
     * reports and one dependent list of 1 row counts 4; a second bare bill adds 1, for 5 in total.
     */
    private void fillReportEntry(CtConvertOperationResult convertResult) {
        // 添加单据报告行，多余的删除
        int rowCount = 0;
        for (CtSourceBillReport billReport : convertResult.getBillReports()) {
            // 每张单据一行，另加关联分录行报告
            rowCount++;
            rowCount += billReport.getLinkEntityRowReports().size();
            // 其他表体
            for (Map.Entry<String, List<CtSourceRowReport>> otherEntity : billReport.getDependEntityRowReports()
                    .entrySet()) {
                rowCount += otherEntity.getValue().size();
            }
        }
        int defRowCount = this.getModel().getEntryRowCount(KEY_REPORTENTRY);
        // Grows the entry by the difference, or deletes surplus rows from the last index backwards
        // so the indexes still to be deleted do not shift.
        if (rowCount > defRowCount) {
            this.getModel().batchCreateNewEntryRow(KEY_REPORTENTRY, rowCount - defRowCount);
        } else {
            for (int i = defRowCount - 1; i >= rowCount; i--) {
                this.getModel().deleteEntryRow(KEY_REPORTENTRY, i);
            }
        }

        // 设置源单元数据
        MainEntityType srcMainType = null;
        if (StringUtils.isNotBlank(convertResult.getSourceEntityNumber())) {
            srcMainType = EntityMetadataCache.getDataEntityType(convertResult.getSourceEntityNumber());
        }

        boolean pushSuccess = convertResult.isSuccess();
        int rowIndex = 0;
        int successBillCount = 0;
        int failBillCount = 0;
        for (CtSourceBillReport billReport : convertResult.getBillReports()) {
            this.getModel().setValue(KEY_SRCBILLNO, billReport.getRowInfo(), rowIndex);
            // A bill row shows Success only when both the overall conversion and that bill
            // succeeded; otherwise it shows Fail.
            if (pushSuccess && billReport.isSuccess()) {
                this.getModel().setValue(KEY_PushStatus, String.valueOf(CtPushStatus.Success.getValue()), rowIndex);
            } else {
                this.getModel().setValue(KEY_PushStatus, String.valueOf(CtPushStatus.Fail.getValue()), rowIndex);
            }
            // A non-blank conversion-level message replaces each bill's own fail message on every
            // bill row.
            if (StringUtils.isNotBlank(convertResult.getMessage())) {
                this.getModel().setValue(KEY_REPORTMESSAGE, convertResult.getMessage(), rowIndex);
            } else {
                this.getModel().setValue(KEY_REPORTMESSAGE, billReport.getFailMessage(), rowIndex);
            }

            // Falls back to the bill id as text when the bill has no number; this value labels the
            // link rows.
            String billNo = StringUtils.isBlank(billReport.getBillNo()) ? String.valueOf(billReport.getBillId())
                    : billReport.getBillNo();
            // Link rows follow their bill row directly, are indented with four spaces and are
            // always marked Fail with the row's own message.
            for (CtSourceRowReport rowReport : billReport.getLinkEntityRowReports()) {
                rowIndex++;
                this.getModel().setValue(KEY_SRCBILLNO, "    " + billNo, rowIndex);
                this.getModel().setValue(KEY_PushStatus, String.valueOf(CtPushStatus.Fail.getValue()), rowIndex);
                this.getModel().setValue(KEY_REPORTMESSAGE, rowReport.getFailMessage(), rowIndex);
            }

            // These counts depend only on each bill's own flag, not on the overall pushSuccess.
            if (billReport.isSuccess()) {
                successBillCount++;
            } else {
                failBillCount++;
            }
            // Rows are laid out as bill at index i, its n link rows at i+1..i+n, and the next bill
            // at i+n+1.
            rowIndex++;
        }
        String tips = null;
        // No success ids selects the "all failed" text; the second format argument is an empty
        // string.
        if (convertResult.getReporter() != null && CollectionUtils.isEmpty(convertResult.getReporter().getSuccessIds())) {
            tips = String.format(ResManager.loadKDString("选择了 %1$s 张单据下推，全部失败%2$s；共耗时 %3$s 秒",
                    "ConvertReportEdit_5", "bos-botp-formplugin"), convertResult.getReporter().getsBillCounts(), "",
                    convertResult.getRunSecond());
        } else {
            // The success count and the generated target count are both taken from the size of
            // getSuccessIds(), while the fail count comes from the bills counted above.
            tips = String.format(ResManager.loadKDString("选择了 %1$d 张单据下推，成功 %2$s 张，失败 %3$s 张；生成 %4$s 张目标单，共耗费 %5$s 秒",
                    "ConvertReportEdit_6", "bos-botp-formplugin"), convertResult.getReporter().getsBillCounts(),
                    convertResult.getReporter().getSuccessIds().size(), failBillCount,
                    convertResult.getReporter().getSuccessIds().size(), convertResult.getRunSecond());
        }
        Label label = (Label) this.getView().getControl(KEY_LBLREPORT);
        label.setText(tips);
    }

    /**
     * Acts only when "ctreleaseresult", "cttargetentitynumber" and "ctconvertresultpageid" are all
     * non-blank. The cache entry is removed from the view found by the form's parent page id, not
     * from the "ctconvertresultpageid" page.
     */
    private void releaseResult() {
        String targetEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam("cttargetentitynumber");
        String parentPageId = (String) this.getView().getFormShowParameter()
                .getCustomParam("ctconvertresultpageid");
        String releaseResult = (String) this.getView().getFormShowParameter().getCustomParam("ctreleaseresult"); // 是否需要释放运行时上下文
        if (StringUtils.isBlank(releaseResult) || StringUtils.isBlank(targetEntityNumber)
                || StringUtils.isBlank(parentPageId)) {
            return;
        }
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String convertResultJson = pageCache.get("CtConvertOperationResult");
        // Removal happens only when a non-blank entry is present.
        if (StringUtils.isNotBlank(convertResultJson)) {
            pageCache.remove("CtConvertOperationResult");
        }
    }

    private CtConvertOperationResult getCtConvertResult() {
        String pageId = (String) this.getView().getFormShowParameter().getCustomParam("ctconvertresultpageid"); // 缓存转单结果的页面
        if (StringUtils.isBlank(pageId)) {
            return new CtConvertOperationResult();
        }

        IFormView parentView = this.getView().getViewNoPlugin(pageId);
        if (parentView == null) {
            return new CtConvertOperationResult();
        }

        IPageCache pageCache = parentView.getService(IPageCache.class);
        String convertResultJson = pageCache.get("CtConvertOperationResult");
        if (StringUtils.isBlank(convertResultJson)) {
            return new CtConvertOperationResult();
        }

        // Each call deserializes a new object, so changes made to the returned result are never
        // written back to the cache.
        return SerializationUtils.fromJsonString(convertResultJson, CtConvertOperationResult.class);
    }

    /**
     * Fields are appended with no separator, e.g. ("t1", "a1", "bill", 5L) gives "t1a1bill5"; it
     * must stay in step with how keys are rebuilt in getCtBotpLinkBill.
     */
    private static String getBillKey(String tenantCode, String accountId, String entityKey, Long billId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tenantCode);
        stringBuilder.append(accountId);
        stringBuilder.append(entityKey);
        stringBuilder.append(billId);
        return stringBuilder.toString();
    }

    /**
     * 获取租户名称
     *
     * @param tenantId 租户Id
     * @return 租户名称
     */
    private static String getTenantName(String tenantId) {
        // Reads the tenant record through the cached loader and returns the current-locale value
        // of the first non-null name, or null when no record or name is found.
        String formId = "ctsy_tenant";
        QFilter qFilter = new QFilter("tenantid", "=", tenantId);
        String selectPropStr = "name";
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache(formId, selectPropStr,
                new QFilter[]{qFilter});
        for (Map.Entry<Object, DynamicObject> entry : tenantMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            ILocaleString iLocaleString = dynamicObject.getLocaleString("name");
            if (iLocaleString != null) {
                return iLocaleString.getLocaleValue();
            }
        }
        return null;
    }

    /**
     * Maps each rule's source and target sides to their localized entity names. The query joins
     * the rule table to its localized table for the current language, is restricted to the given
     * rule ids and excludes rules whose FType is '2'. Keys are tenant code + account id + entity
     * number.
     */
    private static Map<String, String> getCtBillName(Set<String> ruleIds) {
        String localeId = Lang.get().toString();
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(
                "SELECT t0.ftenantpath AS ftenantpath,t0.fsourceentitynumber AS fsourceentitynumber, t0.ftargetentitynumber AS ftargetentitynumber, t0.FId, t0.FEnabled, t0.FTargetTenant AS FTenant, t0.fsourcetenant AS FSTenant,t0_l.FName AS FRuleName,t0.fsynctype as FSyncType,t0.fsourcedatacenter,t0.ftargetdatacenter,t0_l.fsourceentityname as fsourceentityname,t0_l.ftargetentityname as ftargetentityname");
        sBuilder.append(FROMBOTPCONVERTRULE);
        sBuilder.append(
                "LEFT JOIN T_CTBOTP_CONVERTRULE_L t0_l ON (t0.FId = t0_l.FId and t0_l.FLocaleId = '").append(localeId)
                .append("') ");
        sBuilder.append("WHERE ");
        sBuilder.append("t0.fid in('").append(String.join("','", ruleIds)).append("') ");
        sBuilder.append("and t0.FType <> '2'");

        ResultSetHandler<Map<String, String>> action = new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                Map<String, String> ruleMaps = new HashMap<>(16);
                while (rs.next()) {
                    String fTenantPath = rs.getString("FTenantPath");
                    // When a tenant path is resolved, its source and target tenant and account
                    // values override the plain rule columns used as defaults.
                    DynamicObject dynamicObject = CtTenantPathUtils.getTenantPath(fTenantPath);
                    String sTenantCode = rs.getString("FSTenant");
                    String sAccountId = rs.getString("fsourcedatacenter");
                    String tTenantCode = rs.getString("FTenant");
                    String tAccountId = rs.getString("ftargetdatacenter");
                    if (dynamicObject != null) {
                        DynamicObject sourceTenant = (DynamicObject) dynamicObject.get("sourcetenant");
                        if (sourceTenant != null) {
                            sTenantCode = sourceTenant.getString("tenantid");
                            sAccountId = sourceTenant.getString("accountid");
                        }
                        DynamicObject targetTenant = (DynamicObject) dynamicObject.get("targettenant");
                        if (targetTenant != null) {
                            tTenantCode = targetTenant.getString("tenantid");
                            tAccountId = targetTenant.getString("accountid");
                        }
                    }
                    String sourceEntityNumber = rs.getString("fsourceentitynumber");
                    String targetEntityNumber = rs.getString("ftargetentitynumber");
                    String sourceEntityName = rs.getString("fsourceentityname");
                    log.info("sourceEntityName:" + sourceEntityName);
                    String targetEntityName = rs.getString("ftargetentityname");
                    log.info("targetEntityName:" + targetEntityName);
                    // Both sides are stored in one map; a later row with the same tenant, account
                    // and entity key overwrites the earlier name.
                    String sKey = sTenantCode + sAccountId + sourceEntityNumber;
                    ruleMaps.put(sKey, sourceEntityName);
                    String tKey = tTenantCode + tAccountId + targetEntityNumber;
                    ruleMaps.put(tKey, targetEntityName);
                }
                return ruleMaps;
            }
        };
        // The query runs on the basedata route, and the handler's map becomes the result.
        Map<String, String> billNameMap = DB.query(DBRoute.basedata, sBuilder.toString(), null,
                action);
        log.info("查询跨租户关联关系queryname_sql:" + sBuilder.toString());
        log.info("查询跨租户关联关系billNameMap:" + SerializationUtils.toJsonString(billNameMap));
        return billNameMap;
    }

    /**
     * Sorts the given list in place, then hashes it the way List.hashCode does. For example, [3,
     * 1] becomes [1, 3], giving hash 31*(31*1+1)+3 = 995 and a page id of
     * "<pageId>_trackDown_1_2_995". Null input returns null.
     */
    protected String buildTrackFormPageId(List<Long> dataIds) {
        if (dataIds == null) {
            return null;
        }
        dataIds.sort(new LongComparator());
        int hashcode = 1;
        for (Long dataId : dataIds) {
            hashcode = 31 * hashcode + (dataId == null ? 1 : dataId.hashCode());
        }
        return String.format("%s_%s_%s_%s_%s", this.getView().getPageId(), "trackDown", String.valueOf(dataIds.get(0)),
                dataIds.size(), hashcode);
    }

    /**
     * long排序
     */
    static class LongComparator implements Comparator<Long> {
        /**
         * Orders ids ascending by numeric value, so the same id set always hashes to the same page
         * id.
         */
        @Override
        public int compare(Long o1, Long o2) {
            return Long.compare(o1, o2);
        }
    }


}
