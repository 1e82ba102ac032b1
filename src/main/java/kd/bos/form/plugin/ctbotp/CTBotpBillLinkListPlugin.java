/*
 * Drives the lists of cross-tenant conversion sync logs: the track-down list, the track-up list
 * and the source and target sync-log lists. Clicking a bill-number link or the view button opens
 * the linked source or target bill. It opens either in the ct_botp_bill form or at a URL built by
 * LookUrlService, depending on the KEY_CTBOTP_LOOK_USE_CUSFORM custom parameter. Toolbar actions
 * re-query sync results, retry failed conversions through CtPush, or open a modal status editor.
 * That editor's close callback refreshes the list. Every action treats the selected rows' primary
 * keys as sync-log ids.
 */
package kd.bos.form.plugin.ctbotp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ctbotp.sync.SSyncLogService;
import kd.bos.ctbotp.sync.TSyncLogService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.constants.SourceOperateEnum;
import kd.bos.entity.ctbotp.constants.SyncLogTypeEnum;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.look.LookCreateUrlArg;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.CtPush;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.look.LookUrlService;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.service.ctbotp.synclog.CtBotpQueryRstService;
import kd.bos.servicehelper.CtConvertServiceHelper;
import kd.bos.servicehelper.CtSyncLogServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.CtCustomParamsUtil;

import org.apache.commons.collections.MapUtils;

/**
 * Handles hyperlink, toolbar, binding, filter and close-callback events for the sync-log list
 * views, reading its inputs from the hosting form's show parameters.
 */
public class CTBotpBillLinkListPlugin extends AbstractListPlugin {
    private static final String FORMID = "ct_botp_bill";
    /**
     * Custom-parameter keys that showDetails reads on the track-up list; the id, tenant and
     * account parameters are maps keyed by the list row's primary key, while the entity number is
     * a single string.
     */
    private static final String TRACKUP_SRCBILLIDS = "Track_Up_SrcBillIds";
    private static final String TRACKUP_SRCENTITYNUMBER = "Track_Up_SrcEntityNumber";
    private static final String TRACKUP_SRCTENANTCODES = "Track_Down_SrcTenantCodes";
    private static final String TRACKUP_SRCACCOUNTIDS = "Track_Down_SrcAccountIds";
    /**
     * Custom-parameter keys that showDetails reads on the track-down list, with the same
     * map-per-row layout as the track-up keys.
     */
    private static final String TRACKDOWN_TARBILLIDS = "Track_Down_TarBillIds";
    private static final String TRACKDOWN_TARENTITYNUMBER = "Track_Down_TarEntityNumber";
    private static final String TRACKDOWN_TARTENANTCODES = "Track_Down_TarTenantCodes";
    private static final String TRACKDOWN_TARACCOUNTIDS = "Track_Down_TarAccountIds";
    /**
     * Toolbar item keys dispatched in itemClick; afterBindData hides the same buttons by their
     * literal keys.
     */
    private static final String KEY_BAR_VIEW = "bar_view";
    private static final String BOS_CTBOTP_FORMPLUGIN = "bos-ctbotp-formplugin";
    private static final String KEY_TBILLNO_FIELDNAME = "tbillno";
    private static final String KEY_SBILLNO_FIELDNAME = "sbillno";
    private static final String KEY_BAR_TRY = "try";
    private static final String KEY_BAR_UPDATESTATUS = "updatestatus";
    private static final String KEY_BAR_UPSTATUSFINALRST = "upstatusfinalrst";
    private static Log log = LogFactory.getLog(CTBotpBillLinkListPlugin.class);

    /**
     * Opens the ct_botp_bill form in a new main tab, passing the bill id, the entity key (under
     * the name billNumber), the tenant code and the account id as custom parameters for that form
     * to load the bill.
     */
    private void showBill(String targetBillNumber, Long fid, String tenantCode, String accountId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("billId", fid);
        showParameter.setCustomParam("billNumber", targetBillNumber);
        showParameter.setCustomParam("tenantCode", tenantCode);
        showParameter.setCustomParam("accountId", accountId);

        this.getView().showForm(showParameter);
    }

    /**
     * Intercepts only two cases: tbillno links on the bos_ctbotp_trackdown list and sbillno links
     * on the bos_ctbotp_trackup list; any other link click is left uncancelled, so the platform's
     * default handling runs.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (KEY_TBILLNO_FIELDNAME.equals(fieldName) && ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId().equals("bos_ctbotp_trackdown")) {
            // Cancelling stops the default hyperlink action so that only the bill view chosen
            // below opens.
            args.setCancel(true);
            Long selectRowId = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            // The clicked row's primary key is the sync-log id; the log supplies the tenant,
            // account, entity and bill ids of both ends.
            SyncLog syncLog = SSyncLogService.create().getSSyncLogsById(selectRowId);

            // 是否存在源单、目标单数据
            if (!checkDownBillExists(syncLog)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据在系统中不存在，可能已经被删除。", "CTBotpBillLinkListPlugin_5", BOS_CTBOTP_FORMPLUGIN));
                return;
            }


            // When the custom parameter is set, the target bill opens in the ct_botp_bill form;
            // otherwise showBillDetailDown reloads the same log and opens a look URL instead.
            if (CtCustomParamsUtil.getCustomParamsByKey("KEY_CTBOTP_LOOK_USE_CUSFORM")) {
                String tTenantCode = syncLog.getTtenantCode();
                String accountId = syncLog.gettAccountId();
                String tEntityKey = syncLog.gettEntityKey();
                Long tbillId = syncLog.getTbillId();
                showBill(tEntityKey, tbillId, tTenantCode, accountId);

            } else {
                showBillDetailDown(args);
            }
        } else if (KEY_SBILLNO_FIELDNAME.equals(fieldName) && ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId().equals("bos_ctbotp_trackup")) {
            // The track-up path mirrors the track-down one but opens the source end of the log and
            // skips the link-existence check.
            args.setCancel(true);
            Long selectRowId = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            SyncLog syncLog = TSyncLogService.create().getSSyncLogsById(selectRowId);

            if (CtCustomParamsUtil.getCustomParamsByKey("KEY_CTBOTP_LOOK_USE_CUSFORM")) {
                String sTenantCode = syncLog.getStenantCode();
                String sAccountId = syncLog.getsAccountId();
                String sEntityKey = syncLog.getsEntityKey();
                Long sbillId = syncLog.getSbillId();
                showBill(sEntityKey, sbillId, sTenantCode, sAccountId);
            } else {
                showBillDetailUp(args);
            }


        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Null return data means the child form closed without a result, so nothing is refreshed
        // or reported.
        if (e.getReturnData() == null) {
            return;
        }

        String actionId = e.getActionId();
        // Matches the action id registered by showStatusEdit; the returned value is read as an int
        // count, and the list is refreshed only when it is above zero, while the success tip shows
        // for any non-null result.
        if ("status_edit".equals(actionId)) {
            int upRst = (int) e.getReturnData();
            if (upRst > 0) {
                BillList billList = (BillList) this.getView().getControl("billlistap");
                billList.refresh();
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "CTBotpBillLinkListPlugin_14", BOS_CTBOTP_FORMPLUGIN));
        }
    }

    /**
     * Confirms the link recorded in a sync log still exists: it loads the downstream link nodes of
     * the log's source bill (source tenant, account and entity, one bill id) and checks that one
     * of the target nodes has the log's target bill id.
     */
    private boolean checkDownBillExists(SyncLog syncLog) {
        Map<Long, CtBFRowLinkDownNode> downNodeMap = CtBillLkServiceHelper.loadBillLinkDownNodes(syncLog.getStenantCode(),
                syncLog.getsAccountId(),
                syncLog.getsEntityKey(),
                new Long[]{syncLog.getSbillId()},
                true);

        // No link data for the source bill means the link is gone.
        if (MapUtils.isEmpty(downNodeMap)) {
            return false;
        }

        CtBFRowLinkDownNode ctBFRowLinkDownNode = downNodeMap.get(syncLog.getSbillId());
        if (ctBFRowLinkDownNode.getTNodes().isEmpty()) {
            return false;
        }

        // For example, with source bill 100 linked to target nodes with bill ids 201 and 202, a
        // log whose target bill id is 202 returns true, while one with 203 falls through and
        // returns false.
        for (CtBFRowId ctBFRowId : ctBFRowLinkDownNode.getTNodes().keySet()) {
            if (syncLog.getTbillId().equals(ctBFRowId.getBillId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a look URL from the target side of the log (target tenant, account, entity key and
     * bill id) and opens it in the browser.
     */
    private void showBillDetailDown(HyperLinkClickArgs args) {
        args.setCancel(true);
        Long selectRowId = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        SyncLog syncLog = SSyncLogService.create().getSSyncLogsById(selectRowId);
        String tTenantCode = syncLog.getTtenantCode();
        String accountId = syncLog.gettAccountId();
        String tEntityKey = syncLog.gettEntityKey();
        Long tbillId = syncLog.getTbillId();
        String url = LookUrlService.getLookUrl(new LookCreateUrlArg(tTenantCode, accountId, tEntityKey, tbillId));
        this.getView().openUrl(url);
    }

    /**
     * Builds a look URL from the source side of the log and opens it; here the log is loaded
     * through TSyncLogService.
     */
    private void showBillDetailUp(HyperLinkClickArgs args) {
        args.setCancel(true);
        Long selectRowId = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        SyncLog syncLog = TSyncLogService.create().getSSyncLogsById(selectRowId);
        String sTenantCode = syncLog.getStenantCode();
        String sAccountId = syncLog.getsAccountId();
        String sEntityKey = syncLog.getsEntityKey();
        Long sbillId = syncLog.getSbillId();
        String url = LookUrlService.getLookUrl(new LookCreateUrlArg(sTenantCode, sAccountId, sEntityKey, sbillId));
        this.getView().openUrl(url);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // An absent HideButton parameter leaves the action buttons visible; when present it must
        // be a Boolean, since it is cast directly.
        boolean isHideButton = false;
        if (this.getView().getFormShowParameter().getCustomParam("HideButton") != null) {
            isHideButton = (boolean) this.getView().getFormShowParameter().getCustomParam("HideButton");
        }

        if (isHideButton) {
            // Hides the status-update, retry, new-rule and final-result buttons so the list can be
            // embedded read-only.
            this.getView().setVisible(false, KEY_BAR_UPDATESTATUS, KEY_BAR_TRY, "btnnewrule", KEY_BAR_UPSTATUSFINALRST);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals(evt.getItemKey(), KEY_BAR_VIEW)) {
            showDetails();
        } else if (StringUtils.equals(evt.getItemKey(), KEY_BAR_UPDATESTATUS)) {
            // The list is refreshed after updateRst returns, including when it stopped early with
            // a tip.
            this.updateRst();
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
        } else if (StringUtils.equals(evt.getItemKey(), KEY_BAR_TRY)) {
            this.tryCtPush();
        } else if (StringUtils.equals(evt.getItemKey(), KEY_BAR_UPSTATUSFINALRST)) {
            updateFinalRst();
        }
    }

    /**
     * Validates that rows are selected, then hands their ids to the modal status editor; the list
     * refresh happens later in closedCallBack.
     */
    private void updateFinalRst() {
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection listSelectedRows = view.getSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要更新状态的记录。", "CTBotpBillLinkListPlugin_6", BOS_CTBOTP_FORMPLUGIN));
            return;
        }

        // Keys go through String.valueOf before parsing, so both Long keys and numeric string keys
        // become Long ids.
        List<Long> ids = Arrays.stream(listSelectedRows.getPrimaryKeyValues()).map(pk -> Long.parseLong(String.valueOf(pk))).collect(Collectors.toList());

        this.showStatusEdit(ids);
    }

    /**
     * Re-queries the sync result for the selected logs; the whole batch is refused if any log is
     * already successful.
     */
    private void updateRst() {
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection listSelectedRows = view.getSelectedRows();

        if (CollectionUtils.isEmpty(listSelectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要更新状态的记录。", "CTBotpBillLinkListPlugin_6", BOS_CTBOTP_FORMPLUGIN));
            return;
        }

        List<Long> ids = Arrays.stream(listSelectedRows.getPrimaryKeyValues()).map(pk -> Long.parseLong(String.valueOf(pk))).collect(Collectors.toList());
        List<SyncLog> syncLogs = CtSyncLogServiceHelper.getSSyncLogsByIds(ids);
        // For example, selecting three logs where one has status S updates none of them and only
        // shows the tip.
        if (syncLogs.stream().anyMatch(item -> item.getStatus().equals(SyncStatusEnum.S.getStatus()))) {
            this.getView().showTipNotification(ResManager.loadKDString("状态为同步成功的记录不需要再更新状态。", "CTBotpBillLinkListPlugin_7", BOS_CTBOTP_FORMPLUGIN));
            return;
        }

        CtBotpQueryRstService.updateCtSSyncLogResult(syncLogs);
        this.getView().showSuccessNotification(ResManager.loadKDString("更新状态成功。", "CTBotpBillLinkListPlugin_12", BOS_CTBOTP_FORMPLUGIN));
    }

    /**
     * Checks run in order: a non-empty selection, logs present in the database, one shared root
     * job id, then every log in failed status; the first failing check shows a tip and stops.
     */
    private void tryCtPush() {
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection listSelectedRows = view.getSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要要重试的记录。", "CTBotpBillLinkListPlugin_8", BOS_CTBOTP_FORMPLUGIN));
            return;
        }

        List<Long> ids = Arrays.stream(listSelectedRows.getPrimaryKeyValues()).map(pk -> Long.parseLong(String.valueOf(pk))).collect(Collectors.toList());
        List<SyncLog> syncLogs = CtSyncLogServiceHelper.getSSyncLogsByIds(ids);
        if (CollectionUtils.isEmpty(syncLogs)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的数据在数据库中不存在。", "CTBotpBillLinkListPlugin_10", BOS_CTBOTP_FORMPLUGIN));
            return;
        }

        SyncLog syncLog = syncLogs.get(0);
        // Every log is compared with the first one, so a single selected log always passes; logs
        // from two different root jobs are rejected together.
        if (syncLogs.stream().anyMatch(item -> !item.getRootJobId().equals(syncLog.getRootJobId()))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择同一任务标识的记录进行重试。", "CTBotpBillLinkListPlugin_9", BOS_CTBOTP_FORMPLUGIN));
            return;
        }

        // Any log not in status F, such as a successful one, blocks the whole retry.
        if (syncLogs.stream().anyMatch(item -> !item.getStatus().equals(SyncStatusEnum.F.getStatus()))) {
            this.getView().showTipNotification(ResManager.loadKDString("只有同步失败的记录才能重试。", "CTBotpBillLinkListPlugin_11", BOS_CTBOTP_FORMPLUGIN));
            return;
        }

        this.doCtPush(syncLogs);
    }

    /**
     * Runs the retry as one push built from the first log's rule, entities, target tenant and
     * account, sync type and operating user; tryCtPush has already ensured that all logs share a
     * root job.
     */
    private void doCtPush(List<SyncLog> syncLogs) {
        // 基于重试选择的第一个记录生成推单参数。
        SyncLog syncLog = syncLogs.get(0);

        // Each log contributes its source bill id as a selected row, so two logs with the same
        // source bill add that id twice.
        List<ListSelectedRow> listSelectedRows = new ArrayList<>(16);
        for (SyncLog item : syncLogs) {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(item.getSbillId());
            listSelectedRows.add(listSelectedRow);
        }

        // 执行重试。
        CtPushArgs pushArgs = new CtPushArgs();
        // Marks the push as a retry with OTHER as the source operation, and records the original
        // operator as the retry user.
        pushArgs.setTry(true);
        pushArgs.setSourceEntityNumber(syncLog.getsEntityKey());
        pushArgs.setTargetEntityNumber(syncLog.gettEntityKey());
        pushArgs.settTenantCode(syncLog.getTtenantCode());
        pushArgs.settAccountId(syncLog.gettAccountId());
        pushArgs.setSyncType(syncLog.getSyncType());
        pushArgs.setSourceOperate(SourceOperateEnum.OTHER.getValue());
        pushArgs.setRuleId(syncLog.getRuleId());
        pushArgs.setSelectedRows(listSelectedRows);
        pushArgs.setTryUser(syncLog.getOpUser());


        // Bill options are added to the args before the push runs, and the report is shown from
        // the push result afterwards.
        CtPush.addPushByBillOption(this.getView(), pushArgs);
        CtConvertOperationResult ctConvertOperationResult = CtConvertServiceHelper.ctPush(pushArgs);
        CtPush.showReport(this.getView(), pushArgs, ctConvertOperationResult);
    }

    /**
     * Opens the bill linked to the current row, using the per-row maps the caller put in the show
     * parameters; the caller type chooses between the target and source maps.
     */
    private void showDetails() {
        IListView view = (IListView) this.getView();
        // A current row is required, and more than one checked row is refused, so the current row
        // is the one shown.
        if (view.getCurrentSelectedRowInfo() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的转换记录。", "CTBotpBillLinkListPlugin_1", BOS_CTBOTP_FORMPLUGIN));
            return;
        }

        if (view.getSelectedRows().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持勾选单条查看。", "CTBotpBillLinkListPlugin_2", BOS_CTBOTP_FORMPLUGIN));
            return;
        }

        // The row primary key is the key into every map below.
        Long selectRowId = (Long) view.getCurrentSelectedRowInfo().getPrimaryKeyValue();

        String type = (String) this.getView().getFormShowParameter().getCustomParam("bos_call_source_type");
        if ("ct_botp_track_down".equals(type)) {
            @SuppressWarnings("unchecked")
            Map<Long, Long> tarBillIds = (Map<Long, Long>) this.getView().getFormShowParameter().getCustomParam(TRACKDOWN_TARBILLIDS);
            @SuppressWarnings("unchecked")
            Map<Long, String> tarTenantCodes = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParam(TRACKDOWN_TARTENANTCODES);
            @SuppressWarnings("unchecked")
            Map<Long, String> tarAccountIds = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParam(TRACKDOWN_TARACCOUNTIDS);
            String tarEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam(TRACKDOWN_TARENTITYNUMBER);
            // The map value goes through string concatenation before parsing, so any numeric value
            // type converts; a value of 0 means no target bill was produced, and a tip shows
            // instead of the form.
            long tarBillId = Long.parseLong(tarBillIds.get(selectRowId) + "");
            String tarTenantCode = tarTenantCodes.get(selectRowId);
            String tarAccountId = tarAccountIds.get(selectRowId);
            if (tarBillId != 0) {
                showBill(tarEntityNumber, tarBillId, tarTenantCode, tarAccountId);
            } else {

                this.getView().showTipNotification(ResManager.loadKDString("同步转换失败，未生成目标单。", "CTBotpBillLinkListPlugin_3", BOS_CTBOTP_FORMPLUGIN));
            }

        } else if ("ct_botp_track_up".equals(type)) {
            @SuppressWarnings("unchecked")
            Map<Long, Long> srcBillIds = (Map<Long, Long>) this.getView().getFormShowParameter().getCustomParam(TRACKUP_SRCBILLIDS);
            @SuppressWarnings("unchecked")
            Map<Long, String> srcTenantCodes = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParam(TRACKUP_SRCTENANTCODES);
            @SuppressWarnings("unchecked")
            Map<Long, String> srcAccountIds = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParam(TRACKUP_SRCACCOUNTIDS);
            String srcEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam(TRACKUP_SRCENTITYNUMBER);
            // The same conversion applies to source ids; for example, if the map holds 0 for this
            // row, the source-not-generated tip shows.
            long srcBillId = Long.parseLong(srcBillIds.get(selectRowId) + "");
            String srcTenantCode = srcTenantCodes.get(selectRowId);
            String srcAccountId = srcAccountIds.get(selectRowId);
            if (srcBillId != 0) {
                showBill(srcEntityNumber, srcBillId, srcTenantCode, srcAccountId);
            } else {

                this.getView().showTipNotification(ResManager.loadKDString("同步转换失败，未生成源单。", "CTBotpBillLinkListPlugin_4", BOS_CTBOTP_FORMPLUGIN));
            }

        }
    }


    /**
     * Opens the ct_botp_trackbill form in a new main tab, with no parameters.
     */
    private void showTrackBill() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ct_botp_trackbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Lists sync logs newest first by creation time.
        e.setOrderBy("createtime desc");
    }


    /**
     * Opens the status editor modally with the selected ids as billIds and a close callback tagged
     * status_edit, which closedCallBack handles.
     */
    private void showStatusEdit(List<Long> ids) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_ctbotp_statusedit");
        showParameter.setCloseCallBack(new CloseCallBack(this, "status_edit"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("billIds", ids);
        String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        String syncLogType = "";
        // The bos_ctbotp_synclog_s list and the track-down view hold source logs; the other lists,
        // bos_ctbotp_synclog_t and the track-up view, send the TARGET type.
        if ("bos_ctbotp_synclog_s".equals(billFormId) || "bos_ctbotp_trackdown".equals(billFormId)) {
            syncLogType = SyncLogTypeEnum.Source.getValue();
        } else {
            syncLogType = SyncLogTypeEnum.TARGET.getValue();
        }
        showParameter.setCustomParam("syncLogType", syncLogType);
        this.getView().showForm(showParameter);
    }
}
