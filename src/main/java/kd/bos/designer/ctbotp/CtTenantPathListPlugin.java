/*
 * List plugin for tenant path records that lets the master tenant push selected paths to the other
 * tenants involved. afterBindData hides the maintenance and sync buttons on non-master tenants.
 * itemClick checks the right and the selection, then asks for confirmation under the callback id
 * btnsynctenantpath, and confirmCallBack runs syncTenantPath only on a Yes answer. syncTenantPath
 * turns each selected row with status C into a CtTenantPathDto, collects every tenant and account
 * pair at either end of those paths other than the current one, and posts the full DTO list to
 * each pair.
 */
package kd.bos.designer.ctbotp;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.dto.CtTenantPathDto;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.TenantUtils;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtTenantPathListPlugin extends AbstractListPlugin {

    private Log log = LogFactory.getLog(CtTenantPathListPlugin.class);

    /**
     * 同步租户路线
     */
    public final String SYNC_TENANT_PATH = "btnsynctenantpath";

    /**
     * 资源前缀
     */
    private static final String BOS_CTBOTP_FORMPLUGIN = "bos-ctbotp-formplugin";

    /**
     * 租户路线
     */
    private static final String BOS_CTBOTP_TENANTPATH = "bos_ctbotp_tenantpath";

    /**
     * 绑定数据后
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //不是主控，隐藏
        if (!TenantUtils.isMasterTenant()) {
            // Non-master tenants lose the create, delete, submit, audit, disable and sync buttons,
            // so only the master tenant can start a sync from this list.
            getView().setVisible(false, "tblreturn", "tblnew", "tbldel", "tblsubmit", "tblaudit", SYNC_TENANT_PATH,
                    "tbldisable", "tblnamehistory", "baritemap");
        }
    }

    /**
     * 工具栏点击事件
     *
     * @param evt 事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String barItemKey = evt.getItemKey();

        //同步租户路线
        if (barItemKey.equalsIgnoreCase(SYNC_TENANT_PATH)) {
            // Returns when hasRight reports no right for the form's check-right app and the given
            // permission item.
            if (!CtConvertRuleRightChecker.hasRight(getView().getFormShowParameter().getCheckRightAppId(), "4715a0df000000ac")) {
                return;
            }

            //选择数据检查
            ListSelectedRowCollection rowCollections = this.getSelectedRows();
            // An empty selection shows a tip and stops before any confirmation appears.
            if (rowCollections.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                        "CtTenantPathListPlugin_0", BOS_CTBOTP_FORMPLUGIN));
                return;
            }

            //需要二次确认
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(SYNC_TENANT_PATH, this);
            String strSyncConfirmTip = ResManager.loadKDString("仅支持同步“已审核”状态的租户路线到下级租户。确定执行同步操作？",
                    "CtTenantPathListPlugin_1", BOS_CTBOTP_FORMPLUGIN);
            this.getView().showConfirm(strSyncConfirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }

    }


    /**
     * 对话框消息处理
     *
     * @param messageBoxClosedEvent 消息参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);

        //同步租户路线
        if (StringUtils.equalsIgnoreCase(SYNC_TENANT_PATH, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            syncTenantPath();
        }
    }


    /**
     * 同步租户路线到下游
     */
    private void syncTenantPath() {

        ListSelectedRowCollection rowCollection = this.getSelectedRows();
        BasedataEntityType mainType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(BOS_CTBOTP_TENANTPATH);
        // Rows are reloaded by primary key with the full entity type, so status, tenant references
        // and masterid come from stored data rather than list columns.
        DynamicObject[] paths = BusinessDataServiceHelper.load(rowCollection.getPrimaryKeyValues(), mainType);

        // tenantPathDtos holds the DTOs to send, codeAndId holds the distinct receiving endpoints as
        // tenant,account strings, fail holds the numbers of rows not in status C, and failTenants
        // the receivers that did not take the paths.
        Set<CtTenantPathDto> tenantPathDtos = new HashSet<>(16);
        Set<String> codeAndId = new HashSet<>(16);
        Set<String> fail = new HashSet<>(16);
        Set<String> failTenants = new HashSet<>(16);


        for (DynamicObject dynamicObject : paths) {
            // Only status C rows are sent; every other selected row is reported by number in the
            // tip at the end.
            if ("C".equals(dynamicObject.getString("status"))) {
                CtTenantPathDto dto = new CtTenantPathDto();

                dto.setFid((Long) dynamicObject.getPkValue());
                dto.setNumber(dynamicObject.getString("number"));
                dto.setName(dynamicObject.getString("name"));
                dto.setStatus(dynamicObject.getString("status"));

                // Create and modify times are set to the moment of the sync, not copied from the
                // record.
                dto.setCreatetime(new Date());
                dto.setModifytime(new Date());

                dto.setEnable(dynamicObject.getString("enable"));
                dto.setMasterid(dynamicObject.getLong("masterid"));

                DynamicObject sourceTenant = (DynamicObject) dynamicObject.get("sourcetenant");
                String sourceTenantCode = sourceTenant.getString("tenantid");
                String sourceAccountId = sourceTenant.getString("accountid");
                dto.setSourcetenantcode(sourceTenantCode);
                dto.setSourceaccountid(sourceAccountId);

                DynamicObject targetTenant = (DynamicObject) dynamicObject.get("targettenant");
                String targetTenantCode = targetTenant.getString("tenantid");
                String targetAccountId = targetTenant.getString("accountid");
                dto.setTargettenantcode(targetTenantCode);
                dto.setTargetaccountid(targetAccountId);

                //非当前租户，都要进行同步对数据
                if (!sourceTenantCode.equals(RequestContext.get().getTenantId()) ||
                        !sourceAccountId.equals(RequestContext.get().getAccountId())) {
                    codeAndId.add(sourceTenantCode + "," + sourceAccountId);
                }

                //非当前租户，都要进行同步对数据
                if (!targetTenantCode.equals(RequestContext.get().getTenantId()) ||
                        !targetAccountId.equals(RequestContext.get().getAccountId())) {
                    codeAndId.add(targetTenantCode + "," + targetAccountId);
                }

                tenantPathDtos.add(dto);
            } else {
                fail.add(dynamicObject.getString("number"));
            }
        }


        // Every receiver gets the complete list of sent paths, not just the paths that involve it.
        for (String str : codeAndId) {
            String[] codeId = str.split(",");

            String tenantCode = codeId[0];
            String accountId = codeId[1];

            if (!tenantCode.equals(RequestContext.get().getTenantId()) && accountId.equals(RequestContext.get().getAccountId())) {
                continue;
            }

            JSONObject object = new JSONObject();
            object.put("ctTenantPathDtoList", SerializationUtils.toJsonString(tenantPathDtos));
            String result = CtBotpApiUtils.post(tenantCode, accountId, CtApiUrlEnum.SYNCTENANTPATH, SerializationUtils.toJsonString(object));
            Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);

            // No reply, or one whose status is not true or whose errorCode is not 0, is logged and the
            // receiver is named in the error at the end; the loop moves on to the next receiver.
            if (openApiResult == null || !Boolean.parseBoolean(openApiResult.get("status").toString()) || !openApiResult.get("errorCode").equals("0")) {
                log.error("tenantCode:{},result:{}", tenantCode, result);
                failTenants.add(tenantCode + ":" + accountId);
            }
        }

        // Rows skipped for their status are joined with commas into one tip message.
        if (fail.size() > 0) {
            String tipMessage = String.format(ResManager.loadKDString("%s同步失败，数据状态必须为已审核才允许同步。",
                    "CtTenantPathListPlugin_2", BOS_CTBOTP_FORMPLUGIN),
                    String.join(",", fail));
            getView().showTipNotification(tipMessage);
        }

        // The success notice is shown when at least one path was sent and every receiver took it.
        if (failTenants.size() > 0) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("租户%s同步租户路线失败。",
                    "CtTenantPathListPlugin_4", BOS_CTBOTP_FORMPLUGIN), String.join(",", failTenants)));
        } else if (tenantPathDtos.size() > 0) {
            getView().showSuccessNotification(ResManager.loadKDString("同步租户路线成功。", "CtTenantPathListPlugin_3", BOS_CTBOTP_FORMPLUGIN));
        }

    }
}
