/*
 * Opens a document reached through a cross-tenant tracking link, but only after the link's
 * one-time sign has been checked. After data binding, checkSign gates everything. The custom
 * params then either name a single bill to open in the tabbills tab, or carry a lookBill flag
 * whose ids choose between one bill shown in the content panel and a list filtered to those ids.
 * Every target form gets the same extra params: the license-ignore flag, the call source, an
 * optional permission-check app id looked up per entity in getCheckRightAppIds, and the caller's
 * ctHasRight value, which defaults to no right.
 */
package kd.bos.form.plugin.ctbotp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.LookBillParams;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.service.ctbotp.look.LookUrlSignService;
import kd.bos.util.CollectionUtils;

/**
 * @description 单据穿透
 */
public class CtLookUpTrackerEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * 单据tab页标识码
     */
    private static final String KEY_TABBILLS = "tabbills";
    /**
     * 单据标识对应的权限校验应用id
     */
    private Map<String, String> checkRightAppIds;
    /**
     * 安全码
     */
    private static final String KEY_CUS_SIGN = "sign";
    /**
     * 跨租户时存储判断是否有跨租户应用
     */
    private static final String KEY_CUS_CTHASRIGHT = "ctHasRight";
    /**
     * 页面缓存安全码标识
     */
    private static final String KEY_PGCACHE_SIGN = "pgcache_url_sign";
    /**
     * 国际化文本常量
     */
    private static final String BOS_CTBOTP_FORMPLUGIN = "bos-ctbotp-formplugin";

    /**
     * Parses the track_checkrightappids JSON map once and keeps it in the field for later calls. A
     * blank param gives an empty map, so the lookup for any entity returns null and no
     * checkRightAppId is added; for example {"bill_a":"app1"} makes get("bill_a") return "app1".
     */
    private Map<String, String> getCheckRightAppIds() {
        if (checkRightAppIds == null) {
            String appIds = (String) getView().getFormShowParameter().getCustomParam("track_checkrightappids");
            if (StringUtils.isBlank(appIds)) {
                checkRightAppIds = new HashMap<>();
            } else {
                checkRightAppIds = (Map<String, String>) SerializationUtils.fromJsonString(appIds, Map.class);
            }
        }
        return checkRightAppIds;
    }

    /**
     * Only a param whose text parses as true, ignoring case, selects edit mode; a blank param,
     * "yes" or any other text gives view mode.
     */
    private boolean isShowEditStatus() {
        boolean isEditStatus = false;
        String showStatusParam = (String) getView().getFormShowParameter().getCustomParam("botp_track_edit_status");
        if (StringUtils.isNotBlank(showStatusParam)) {
            isEditStatus = Boolean.parseBoolean(showStatusParam);
        }
        return isEditStatus;
    }

    /**
     * Splits the comma list of plugin class names, dropping blank entries and repeats while
     * keeping first-seen order, so "a,,b,a" yields [a, b]; a blank param gives an empty list.
     */
    private List<String> getCustPlugins() {
        String custPlugParam = (String) getView().getFormShowParameter().getCustomParam("botp_track_cust_plugin");
        if (StringUtils.isBlank(custPlugParam)) {
            return new ArrayList<>(0);
        }

        String[] custPlugClassNames = StringUtils.split(custPlugParam, ",");
        List<String> list = new ArrayList<>(custPlugClassNames.length);
        for (String className : custPlugClassNames) {
            if (StringUtils.isNotBlank(className) && !list.contains(className)) {
                list.add(className);
            }
        }
        return list;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Nothing opens unless the link's sign is valid, and checkSign has already shown the error
        // in that case.
        if (!checkSign()) {
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // When present, the lookBill value must be a Boolean for this cast; an absent value means
        // the single-bill path.
        boolean isLookBill = customParams.get("lookBill") != null && (boolean) customParams.get("lookBill");
        if (isLookBill) {
            showLookBill(customParams);
        } else {
            showBill();
        }
    }

    /**
     * 开启安全码校验
     */
    private boolean checkSign() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        String errmsg = ResManager.loadKDString("链接已经失效。", "CtLookUpTrackerEdit_0", BOS_CTBOTP_FORMPLUGIN);
        // A non-blank page cache entry means this page already consumed a valid sign, so later
        // binds pass without it. This is needed because the sign is removed from the sign service
        // on first success.
        String pgSign = getView().getPageCache().get(KEY_PGCACHE_SIGN);
        String sign = "";
        if (!StringUtils.isBlank(pgSign)) {
            return true;
        } else if (customParams.containsKey(KEY_CUS_SIGN)) {
            sign = customParams.get(KEY_CUS_SIGN) == null ? "" : customParams.get(KEY_CUS_SIGN).toString();
            if (StringUtils.isBlank(sign)) {
                // 安全码为空，提示链接已经失效
                getView().showErrorNotification(errmsg);
                return false;
            }

            // A sign that the service no longer holds, whether expired or already used, counts as
            // an invalid link.
            String cacheVal = LookUrlSignService.getCacheVal(sign);
            if (StringUtils.isBlank(cacheVal)) {
                getView().showErrorNotification(errmsg);
                return false;
            } else {
                // Order matters here: the page flag is stored before the sign is removed, which
                // makes the sign single-use while the page stays usable.
                getView().getPageCache().put(KEY_PGCACHE_SIGN, "true");
                LookUrlSignService.removeCache(sign);
                return true;
            }
        } else {
            // 地址未传入安全码信息，提示链接已经失效
            getView().showErrorNotification(errmsg);
            return false;
        }
    }

    private void showBill() {
        String billFormId = (String) getView().getFormShowParameter().getCustomParam("billFormId");
        String billId = (String) getView().getFormShowParameter().getCustomParam("billId");
        // Without a bill id nothing opens, and a non-blank id must be numeric or Long.parseLong
        // throws.
        if (StringUtils.isBlank(billId)) {
            return;
        }
        BillShowParameter showParameter = createBillShowParameter(billFormId, Long.parseLong(billId));
        if (showParameter != null) {
            getView().showForm(showParameter);
        }
    }

    /**
     * Builds the parameter for opening one bill in the tabbills tab with the shared extra params;
     * subclasses can override it.
     */
    protected BillShowParameter createBillShowParameter(String entityNumber, Long billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.getCustomParams().put("isIgnoreLicense", true);

        showParameter.getCustomParams().put("bos_call_source_type", "botp_track");

        String appId = getCheckRightAppIds().get(entityNumber);
        if (StringUtils.isNotBlank(appId)) {
            showParameter.getCustomParams().put("checkRightAppId", appId);
        }

        // 是否存在跨租户应用的权限
        if (getView().getFormShowParameter().getCustomParams().containsKey(KEY_CUS_CTHASRIGHT)) {
            // The value is read through String.valueOf here, so a Boolean true and the text "true"
            // both grant the right, and anything else denies it.
            boolean ctHasRight =
                    Boolean.parseBoolean(String.valueOf(getView().getFormShowParameter().getCustomParams().get(KEY_CUS_CTHASRIGHT)));
            showParameter.setHasRight(ctHasRight);
        } else {
            showParameter.setHasRight(false);
        }

        showParameter.setPkId(billId);
        // Edit mode keeps the form's own title. View mode hides it and builds a caption from the
        // entity's display name, which with the default text gives "<name> - 查看".
        if (isShowEditStatus()) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setShowTitle(false);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            showParameter.setCaption(String.format(ResManager.loadKDString("%1$s%2$s查看", "LookUpTrackerEdit_2",
                    "bos-botp-formplugin"), mainType.getDisplayName().toString(), " - "));
        }
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.getOpenStyle().setTargetKey(KEY_TABBILLS);

        // The close callback carries the entity number as its action id, so the callback handler
        // can tell which bill form closed.
        CloseCallBack closeCallBack = new CloseCallBack(this, entityNumber);
        showParameter.setCloseCallBack(closeCallBack);

        List<String> custPlugins = getCustPlugins();
        if (!custPlugins.isEmpty()) {
            for (String custPlugin : custPlugins) {
                showParameter.addCustPlugin(custPlugin);
            }
        }
        return showParameter;
    }

    private void showLookBill(Map<String, Object> customParams) {
        // Round-trips the custom params through JSON to bind them onto the LookBillParams fields;
        // an empty or missing id list opens nothing.
        LookBillParams lookBillParams = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(customParams),
                LookBillParams.class);
        if (CollectionUtils.isNotEmpty(lookBillParams.getIds())) {
            // Exactly one id opens the bill directly, while two or more open a list restricted to
            // those ids.
            if (lookBillParams.getIds().size() == 1) {
                showOneBill(lookBillParams.getEntityKey(), lookBillParams.getIds().get(0));
            } else {
                showBillList(lookBillParams.getEntityKey(), lookBillParams.getIds());
            }
        }
    }

    /**
     * Shows the bill inside the contentpanel container rather than a new tab. It gets the same
     * license, source, app-id and right params as createBillShowParameter, but no status, caption,
     * close callback or custom plugins.
     */
    protected void showOneBill(String entityNumber, Long billId) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("contentpanel");
        formShowParameter.setFormId(entityNumber);
        formShowParameter.getCustomParams().put("InContainer", ShowType.InContainer);
        formShowParameter.setPkId(billId);
        formShowParameter.getCustomParams().put("isIgnoreLicense", true);
        formShowParameter.getCustomParams().put("bos_call_source_type", "botp_track");

        String appId = getCheckRightAppIds().get(entityNumber);
        if (StringUtils.isNotBlank(appId)) {
            formShowParameter.getCustomParams().put("checkRightAppId", appId);
        }

        // 是否存在跨租户应用的权限
        if (getView().getFormShowParameter().getCustomParams().containsKey(KEY_CUS_CTHASRIGHT)) {
            // Unlike in createBillShowParameter, the stored value must already be a Boolean for
            // this cast to succeed.
            Boolean ctHasRight = (Boolean) getView().getFormShowParameter().getCustomParams().get(KEY_CUS_CTHASRIGHT);
            formShowParameter.setHasRight(ctHasRight);
        } else {
            formShowParameter.setHasRight(false);
        }

        getView().showForm(formShowParameter);
    }

    protected void showBillList(String entityNumber, List<Long> billIds) {
        // Falls back to a generic caption when no metadata exists for the entity, then wraps
        // either text in the cross-tenant caption.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String caption = entityType == null ? ResManager.loadKDString("下查列表", "CtLookBillPlugin_1", BOS_CTBOTP_FORMPLUGIN)
                : entityType.getDisplayName().getLocaleValue();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        listShowParameter.setCaption(
                String.format(ResManager.loadKDString("%s(跨租户)", "LookUpTrackerEdit_3", "bos-botp-formplugin"), caption));
        listShowParameter.setBillFormId(entityNumber);
        // Each id becomes a link-query primary key, so the list shows only these bills.
        for (Long billId : billIds) {
            listShowParameter.addLinkQueryPkId(billId);
        }
        listShowParameter.getCustomParams().put("isIgnoreLicense", true);
        listShowParameter.getCustomParams().put("bos_call_source_type", "botp_track");

        String appId = getCheckRightAppIds().get(entityNumber);
        if (StringUtils.isNotBlank(appId)) {
            listShowParameter.getCustomParams().put("checkRightAppId", appId);
        }

        // 是否存在跨租户应用的权限
        if (getView().getFormShowParameter().getCustomParams().containsKey(KEY_CUS_CTHASRIGHT)) {
            // The same Boolean cast rule as in showOneBill applies here.
            Boolean ctHasRight = (Boolean) getView().getFormShowParameter().getCustomParams().get(KEY_CUS_CTHASRIGHT);
            listShowParameter.setHasRight(ctHasRight);
        } else {
            listShowParameter.setHasRight(false);
        }

        getView().showForm(listShowParameter);
    }
}
