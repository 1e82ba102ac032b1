/*
 * Backs the designer form for cross-tenant conversion rules between one source bill and one target
 * bill. When the page opens it takes a network lock on the source|target pair, loads every rule
 * for that pair into a cached rule tree, and binds one rule at a time to the form through the get,
 * set and lock helpers. Toolbar actions (new, copy, inherit, extend, delete, XML edit) first pull
 * the form values back into the current tree node through doModify, then add, change or re-bind
 * nodes in the cached tree. Nothing reaches the database until save, which sorts the tree nodes
 * into add, modify and delete lists, validates them, writes them in one new transaction, removes
 * deleted rules from the tenants on each tenant path, writes logs, reloads the tree and triggers a
 * sync. The lock is released in pageRelease.
 */
package kd.bos.designer.ctbotp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.util.CtRuleNetWorkCtrlUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFieldMapPolicy;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.dto.DeleteRuleDto;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.ctbotp.plugin.CtConvertRuleSetPlugInProxy;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtConvertRuleTemplate;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.metadata.ctbotp.DesignCtConvertRuleMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.TenantUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * The plugin registers itself as the listener for tree-node clicks on tv_rules, row clicks on the
 * mirrorlinkpolicy grid and hyperlink clicks. Its instance fields are filled lazily, and the
 * getters rebuild them from the cached rule tree and the model's fid value whenever they are null,
 * so the page cache and the cached tree are the state that matters between events.
 */
public class CtConvertRuleEdit extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener, HyperLinkClickListener {

    /**
     * Resource project name passed to ResManager.loadKDString for every message in this form, so
     * message keys must exist in that project.
     */
    private final static String BOS_CTBOTP_PLUGIN = "bos-ctbotp-formplugin";
    /**
     * Page-cache key whose JSON value is handed to CtSyncConvertRule after save and by the sync
     * button; this class reads it but never writes it.
     */
    private final static String CACHEKEY_RULES = "Rules";
    /**
     * Page-cache key holding the source|target bill key that was locked on open; pageRelease reads
     * it back to release exactly that lock.
     */
    private final static String NetWorkCtrKey = "NetWorkCtrKey";
    /**
     * Form id used as the lock scope for CtRuleNetWorkCtrlUtil; the same value must be passed when
     * starting and when releasing the lock or the mutex stays held.
     */
    private final static String FORMID = "ct_botp_convertrule";

    /**
     * Shared static logger; remote-delete failures and transaction errors are written here before
     * being surfaced to the user.
     */
    private static Log log = LogFactory.getLog(CtConvertRuleEdit.class);
    /**
     * Root of the rule tree as first read from CtRuleCacheHelper; methods that must see the latest
     * cached tree call CtRuleCacheHelper.getRootRuleNode directly instead of this field.
     */
    private CtRuleTreeNode rootRuleNode;
    /**
     * Tree node of the rule currently bound to the form; set directly by afterCreateNewData,
     * doNew, doCopy, doInherit, doExt and doDelete, otherwise resolved from fid.
     */
    private CtRuleTreeNode currRuleNode;
    /**
     * Metadata of the rule currently bound to the form, read by setRule, setFocusRule and
     * setCtrlPropsValue through getCacheRuleMetadata.
     */
    private CtConvertRuleMetadata ruleMetadata;

    private CtGetRuleHelper getRuleHelper;
    private CtSetRuleHelper setRuleHelper;
    private CtLockRuleHelper lockRuleHelper;
    private CtFieldEventHandler eventHandler;
    private CtConvertRuleSetPlugInProxy ruleSetPlugInProxy;
    /**
     * Database copies of the rules being modified, keyed by rule id and filled just before the
     * save transaction; writeMetadataLog reads them to write an initial metadata log for rules
     * that have none yet.
     */
    private Map<String, CtConvertRuleMetadata> beforeModifyRuleMap = new HashMap<>(16);

    /**
     * Reads the root from the rule cache only on first use; later puts into the cache do not
     * refresh this field.
     */
    private CtRuleTreeNode getRootRuleNode() {
        if (rootRuleNode == null) {
            rootRuleNode = CtRuleCacheHelper.getRootRuleNode(this);
        }
        return rootRuleNode;
    }

    /**
     * Resolves the current node by searching the cached tree for the model's fid; when fid is
     * blank or not found it returns null and caches nothing, so the next call searches again.
     */
    private CtRuleTreeNode getCurrRuleNode() {
        if (currRuleNode == null) {
            String ruleId = (String) this.getModel().getValue("fid");
            if (StringUtils.isNotBlank(ruleId)) {
                CtRuleTreeNode rootRuleNode = getRootRuleNode();
                currRuleNode = rootRuleNode.searchRule(ruleId);
            }
        }
        return currRuleNode;
    }

    /**
     * With no current node it caches a blank CtConvertRuleMetadata, so callers such as setRule and
     * setFocusRule work on an empty rule instead of null; otherwise the node is deserialized
     * against the root so parent data can be applied.
     */
    private CtConvertRuleMetadata getCacheRuleMetadata() {
        if (ruleMetadata == null) {
            CtRuleTreeNode currRuleNode = getCurrRuleNode();
            if (currRuleNode == null) {
                ruleMetadata = new CtConvertRuleMetadata();
            } else {
                ruleMetadata = currRuleNode.deserialize(getRootRuleNode());
            }
        }
        return ruleMetadata;
    }

    /**
     * Each helper is created once per plugin instance with this view and plugin, so all of them
     * work on the same form model.
     */
    private CtGetRuleHelper getGetRuleHelper() {
        if (getRuleHelper == null) {
            getRuleHelper = new CtGetRuleHelper(this.getView(), this);
        }
        return getRuleHelper;
    }

    private CtSetRuleHelper getSetRuleHelper() {
        if (setRuleHelper == null) {
            setRuleHelper = new CtSetRuleHelper(this.getView(), this);
        }
        return setRuleHelper;
    }

    private CtLockRuleHelper getLockRuleHelper() {
        if (lockRuleHelper == null) {
            lockRuleHelper = new CtLockRuleHelper(this.getView(), this);
        }
        return lockRuleHelper;
    }

    private CtFieldEventHandler getEventHandler() {
        if (eventHandler == null) {
            eventHandler = new CtFieldEventHandler(this.getView(), this);
        }
        return eventHandler;
    }

    /**
     * Builds the rule-set plugin proxy once and reuses it afterwards. Plugins from the source
     * bill's link set are added before those of the target bill, which fixes their order in the
     * proxy. A side whose entity number is blank contributes no plugins, and its main type is
     * passed to setContext as null.
     */
    public CtConvertRuleSetPlugInProxy getRuleSetPlugInProxy() {
        if (ruleSetPlugInProxy != null) {
            return ruleSetPlugInProxy;
        }
        BillEntityType srcMainType = null;
        BillEntityType tgtMainType = null;
        List<CRPlugin> plugins = new ArrayList<>();

        // 源业务链接扩展
        String srcEntityNumber = CtRuleCacheHelper.getSourceEntityNumber(this.getView());
        if (StringUtils.isNotBlank(srcEntityNumber)) {
            // The cast assumes the entity registered under the source number is a bill entity
            // type.
            srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(srcEntityNumber);
            CtLinkSetElement srcLinkSet = CtConvertMetaServiceHelper.loadCtLinkSet(srcEntityNumber);
            if (srcLinkSet != null && srcLinkSet.getConvRulePlugIns() != null) {
                plugins.addAll(srcLinkSet.getConvRulePlugIns());
            }
        }
        // 目标业务链接扩展
        String tgtEntityNumber = CtRuleCacheHelper.getTargetEntityNumber(this.getView());
        if (StringUtils.isNotBlank(tgtEntityNumber)) {
            tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(tgtEntityNumber);
            CtLinkSetElement tgtLinkSet = CtConvertMetaServiceHelper.loadCtLinkSet(tgtEntityNumber);
            if (tgtLinkSet != null && tgtLinkSet.getConvRulePlugIns() != null) {
                plugins.addAll(tgtLinkSet.getConvRulePlugIns());
            }
        }
        // The list can be empty when neither link set declares conversion-rule plugins; the proxy
        // is still created so callers never receive null.
        ruleSetPlugInProxy = new CtConvertRuleSetPlugInProxy(plugins);
        ruleSetPlugInProxy.setContext(srcMainType, tgtMainType);
        return ruleSetPlugInProxy;
    }

    /**
     * Registers listeners once for the form: toolbar item clicks for the six named bars, field
     * clicks and hyperlinks through CtFieldEventHandler, node clicks on the rule tree and row
     * clicks on the mirror-link grid. Toolbar buttons outside these bars do not reach itemClick.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("tbar_main", "tbar_treeview", "tbar_billtypemap",
                "tbar_fieldmap", "tbar_bizrule", "tbar_plugin");
        CtFieldEventHandler fieldEventHandler = getEventHandler();

        fieldEventHandler.addClickListeners();
        fieldEventHandler.addHyperLinkClickListener();

        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addTreeNodeClickListener(this);

        EntryGrid grid = (EntryGrid) this.getView().getControl("mirrorlinkpolicy");
        grid.addRowClickListener(this);

    }

    /**
     * Sets up a newly opened form in a fixed order: cache the tenant path, lock the bill pair,
     * fill header fields, load or create the rules, build the tree, choose the first rule, then
     * bind it. If the lock cannot be taken the method returns after the error notification,
     * leaving the form unbound and no lock key cached.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both custom parameters are needed here; the lock key, the header fields and loadMetas
        // all read from these maps.
        Map<String, String> sourceMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("sourceInfo");
        Map<String, String> targetMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("targetInfo");
        // Cached so that doNew and loadMetas create blank rules on the same tenant path that the
        // caller opened the form with.
        String tenantPathNumber = (String) this.getView().getFormShowParameter().getCustomParam("tenantPathNumber");
        if (StringUtils.isNotBlank(tenantPathNumber)) {
            this.getPageCache().put("tenantPathNumber", tenantPathNumber);
        }

        Object ruleId = this.getView().getFormShowParameter().getCustomParam("ruleId");
        // 加锁
        Map<String, Map<String, Object>> fails = new HashMap<>(1);
        Set<String> billKeys = new HashSet<>(1);
        // Lock key is the two bill numbers joined by a bar, for example source "SRC" and target
        // "TGT" give "SRC|TGT", so two pages editing the same pair collide.
        String billKey = sourceMap.get("SourceBill") + "|" + targetMap.get("TargetBill");
        billKeys.add(billKey);
        // The utility fills fails when the key cannot be locked; a non-empty map means the pair is
        // locked elsewhere.
        CtRuleNetWorkCtrlUtil.startNetworkCtrl(FORMID, billKeys, fails);
        if (!fails.isEmpty()) {
            String failMessage = CtRuleNetWorkCtrlUtil.showErrorMessage(fails, billKey);
            this.getView().showErrorNotification(failMessage);
            return;
        } else {
            // The key is stored only after a successful lock, so pageRelease never releases a lock
            // this page did not take.
            this.getPageCache().put(NetWorkCtrKey, billKey);
        }
        this.getModel().setValue("fsbizappname", sourceMap.get("SourceAppName"));
        this.getModel().setValue("fsourcebill", sourceMap.get("SourceBill"));
        this.getModel().setValue("fsourceentityname", sourceMap.get("SourceBillName"));

        this.getModel().setValue("ftbizappname", targetMap.get("TargetAppName"));
        this.getModel().setValue("ftargetbill", targetMap.get("TargetBill"));
        this.getModel().setValue("ftargetentityname", targetMap.get("TargetBillName"));

        // Passing true makes loadMetas create and save a blank rule when the pair has none, so the
        // tree has at least one child for the iterator().next() calls below.
        List<CtConvertRuleMetadata> ruleMetadatas = loadMetas(sourceMap.get("SourceBill"),
                targetMap.get("TargetBill"), true);
        // 初始化树
        CtRuleTreeNode rootRuleNode = CtRuleTreeNode.BuildRuleTree(ruleMetadatas);
        CtRuleCacheHelper.putRootRuleNode(this, rootRuleNode);
        TreeNode rootNode = rootRuleNode.buildTreeNodes();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");

        // The root node itself is not shown; each of its children becomes a top-level node of the
        // tree view.
        for (TreeNode childNode : rootNode.getChildren()) {
            tView.addNode(childNode);
        }
        CtRuleTreeNode firstRuleNode = null;
        // A requested ruleId that is blank or not found in the tree falls back to the first child
        // in the root's map iteration order.
        if (ruleId != null && StringUtils.isNotBlank(ruleId.toString())) {
            firstRuleNode = rootRuleNode.searchRule(ruleId.toString());
            if (firstRuleNode == null) {
                firstRuleNode = rootRuleNode.getChildren().entrySet().iterator().next().getValue();
            }
        } else {
            firstRuleNode = rootRuleNode.getChildren().entrySet().iterator().next().getValue();
        }

        // 获取第一条数据详情并给界面赋值

        CtConvertRuleMetadata ruleMetadata = firstRuleNode.deserialize(rootRuleNode);
        // Both fields are set directly because fid is not bound yet, so getCurrRuleNode could not
        // resolve the node from the model at this point.
        this.currRuleNode = firstRuleNode;
        this.ruleMetadata = ruleMetadata;
        // 填充转换规则
        CtConvertRuleMetadata metadata = getCacheRuleMetadata();
        // setTenantInfo throws a KDBizException when neither the parameter nor the rule carries a
        // tenant path, or when the path number does not exist.
        setTenantInfo(tenantPathNumber, metadata.getRuleElement());
        // Fills the link-entity combo options from the rule before setRule binds the rule's
        // values.
        setCtrlPropsValue();
        setRule();
    }

    /**
     * Runs after binding: focuses the current rule and applies its lock state. On a tenant that is
     * not the master tenant the save, sync, new, extend, copy, inherit, delete and XML buttons are
     * disabled, so rules can only be changed from the master tenant.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setFocusRule();
        if (!TenantUtils.isMasterTenant()) {
            this.getView().setEnable(false, "btnsave", "btnsyncconvertrule",
                    "btnnewrule", "btnext", "tbncopy", "btninherit",
                    "btndelete", "btnxml", "");
        }
    }

    /**
     * Control clicks are routed by control key to CtFieldEventHandler.Click; this class handles
     * none itself.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        getEventHandler().Click(source.getKey());
    }

    /**
     * Most actions call doModify first, so unsaved form edits are written into the current tree
     * node before the tree is saved, copied or switched. Copy, extend, inherit and XML need the
     * metadata that doModify returns and do nothing when it is null, which happens when fid is
     * blank or the rule is not in the cached tree. Delete skips doModify because the node is
     * discarded anyway.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String barItemKey = evt.getItemKey();
        if (barItemKey.equalsIgnoreCase("btnsave")) {
            this.doModify();
            // doSaveAll reads only the cached tree, so without the doModify call above the current
            // form edits would not be saved.
            this.doSaveAll();

        } else if (barItemKey.equalsIgnoreCase("btnnewrule")) {
            this.doModify();
            this.doNew();

        } else if (barItemKey.equalsIgnoreCase("tbncopy")) {
            // The metadata returned by doModify was deserialized from the node, and doCopy changes
            // its id and name; the original node keeps the design JSON that doModify stored.
            CtConvertRuleMetadata currRuleMeta = this.doModify();
            if (currRuleMeta != null) {
                this.doCopy(currRuleMeta);
            }

        } else if (barItemKey.equalsIgnoreCase("btnext")) {
            CtConvertRuleMetadata currRuleMeta = this.doModify();
            if (currRuleMeta != null) {
                this.doExt(currRuleMeta);
            }

        } else if (barItemKey.equalsIgnoreCase("btninherit")) {
            CtConvertRuleMetadata currRuleMeta = this.doModify();
            if (currRuleMeta != null) {
                this.doInherit(currRuleMeta);
            }

        } else if (barItemKey.equalsIgnoreCase("btndelete")) {
            this.doDelete();

        } else if (barItemKey.equalsIgnoreCase("btnxml")) {
            CtConvertRuleMetadata currRuleMeta = this.doModify();
            if (currRuleMeta != null) {
                this.doShowXML();
            }

        } else if (barItemKey.equalsIgnoreCase("btnautomatchfield")) {
            // The loading overlay is hidden in finally, so a failing auto-match does not leave the
            // page blocked.
            this.getView().showLoading((new LocaleString(ResManager.loadKDString("请稍等", "CtConvertRuleEdit_17", BOS_CTBOTP_PLUGIN))));
            CtSetRuleHelper setRuleHelper = getSetRuleHelper();
            // fmirrorsync is unboxed to boolean, so the field must hold a value when this button
            // is used.
            boolean mirrorsync = ((Boolean) this.getModel().getValue("fmirrorsync"));
            String syncType = (String) this.getModel().getValue("synctype");
            try {
                setRuleHelper.autoMatchFields(mirrorsync, syncType);
            } finally {
                this.getView().hideLoading();
            }

        } else if (barItemKey.equalsIgnoreCase("btnsyncconvertrule")) {
            // Uses the same permission item as save.
            if (!CtConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(),
                    "4715a0df000000ac")) {
                this.getView().showTipNotification(getMultiLNoOperationPermission());
                return;
            }
            String json = this.getPageCache().get(CACHEKEY_RULES);

            CtSyncConvertRule syncConvertRule = new CtSyncConvertRule();
            // The success notification below is shown whenever syncConvertRule returns without
            // throwing.
            syncConvertRule.syncConvertRule(json);

            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "CtConvertRuleEdit_13", BOS_CTBOTP_PLUGIN));
        } else {
            // Any other toolbar key, such as those of the field-map and bill-type-map bars, is
            // handled by CtFieldEventHandler.
            getEventHandler().itemClick(evt);
        }
    }

    /**
     * Switches the form to another rule. A blank node id is treated as "0", and "0" or the current
     * rule's id is ignored. The current form is written into the tree through doModify first, and
     * the switch happens only when that returns metadata. The cached main-entity types for the new
     * rule's source and target are cleared before setRule binds the new rule.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String currRuleId = (String) this.getModel().getValue("fid");
        String nextRuleId = (String) e.getNodeId();
        if (StringUtils.isBlank(nextRuleId)) {
            // Normalizing a blank id to "0" lets one check below skip both blank ids and the "0"
            // node id.
            nextRuleId = "0";
        }
        if (nextRuleId.equals("0") || nextRuleId.equals(currRuleId)) {
            return;
        }
        CtConvertRuleMetadata currRuleMeta = this.doModify();
        if (currRuleMeta != null) {
            CtConvertRuleMetadata nextRuleMeta = CtRuleCacheHelper.getRule(this, nextRuleId);
            // Only ruleMetadata is replaced here; the next getCurrRuleNode call returns whatever
            // node is already held in the field.
            this.ruleMetadata = nextRuleMeta;
            CtConvertRuleElement rule = nextRuleMeta.getRuleElement();
            this.getGetRuleHelper().clearMainEntityTypeCache(rule.getSourceTenant(), rule.getSourceDataCenter(), rule.getSourceEntityNumber(), false);
            this.getGetRuleHelper().clearMainEntityTypeCache(rule.getTargetTenant(), rule.getTargetDataCenter(), rule.getTargetEntityNumber(), true);

            setRule();
            this.setFocusRule();
        }

    }

    /**
     * Double clicks are ignored; selection happens in treeNodeClick.
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        getEventHandler().hyperLinkClick(e);
    }

    /**
     * The callback from the XML editor opened by doShowXML carries the action id
     * botp_convertrulexml and goes to doReceiveXML; every other callback is passed to
     * CtFieldEventHandler with its action id and return data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equalsIgnoreCase("botp_convertrulexml")) {
            this.doReceiveXML(closedCallBackEvent);
        } else {
            getEventHandler().closedCallBack(closedCallBackEvent.getActionId(), closedCallBackEvent.getReturnData());
        }
    }

    /**
     * All property changes are handled by CtFieldEventHandler.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        getEventHandler().propertyChanged(e);
    }

    //#####################################################MAIN
    private void doNew() {
        if (!CtConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(),
                "47156aff000000ac")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }
        String tenantPathNumber = this.getPageCache().get("tenantPathNumber");
        CtConvertRuleMetadata newRuleMeta = createBlankRule(tenantPathNumber);
        // Set before setRule because setRule reads the rule through getCacheRuleMetadata.
        ruleMetadata = newRuleMeta;

        CtRuleTreeNode ruleTreeNode = CtRuleCacheHelper.addRule(this, newRuleMeta);
        this.currRuleNode = ruleTreeNode;
        this.getModel().beginInit();
        CtConvertRuleElement rule = newRuleMeta.getRuleElement();
        // The false flag is used for the source side and true for the target side, here and at
        // every other call of clearMainEntityTypeCache.
        this.getGetRuleHelper().clearMainEntityTypeCache(rule.getSourceTenant(), rule.getSourceDataCenter(), rule.getSourceEntityNumber(), false);
        this.getGetRuleHelper().clearMainEntityTypeCache(rule.getTargetTenant(), rule.getTargetDataCenter(), rule.getTargetEntityNumber(), true);
        setRule();
        this.getModel().endInit();
        this.getView().updateView();
        TreeNode treeNode = ruleTreeNode.buildTreeNode();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addNode(treeNode);
        this.setFocusRule();
    }

    /**
     * Turns the current rule into an independent copy: a new global id, a name with a copy suffix
     * on the Simplified Chinese value only (for example "R1" becomes "R1_复制"), no master, parent
     * or inherit path, dev type "0", disabled, and a new create date. Only fid, fname and fenabled
     * are written to the model, because the other form fields already show the same content as the
     * source rule.
     */
    private void doCopy(CtConvertRuleMetadata currRuleMeta) {
        if (!CtConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(),
                "4730fc9f000020ae")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }
        currRuleMeta.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        currRuleMeta.getName().setLocaleValue_zh_CN(String.format(ResManager.loadKDString("%s_复制", "CtConvertRuleEdit_72", BOS_CTBOTP_PLUGIN),
                currRuleMeta.getName().getLocaleValue_zh_CN()));
        currRuleMeta.setMasterId("");
        currRuleMeta.setParentId("");
        currRuleMeta.setInheritPath("");
        currRuleMeta.setDevType("0");
        // The copy starts disabled, so it is skipped by checkRule until the user enables it.
        currRuleMeta.getRuleElement().setEnabled(false);
        currRuleMeta.setCreateDate(TimeServiceHelper.now());

        CtRuleTreeNode ruleTreeNode = CtRuleCacheHelper.addRule(this, currRuleMeta);
        this.currRuleNode = ruleTreeNode;
        this.ruleMetadata = currRuleMeta;
        this.getModel().setValue("fid", currRuleMeta.getId());
        this.getModel().setValue("fname", currRuleMeta.getName().toString());
        this.getModel().setValue("fenabled", currRuleMeta.getRuleElement().isEnabled());
        TreeNode treeNode = ruleTreeNode.buildTreeNode();

        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addNode(treeNode);
        this.setFocusRule();
    }

    /**
     * Creates an inheriting rule whose parent is the current rule or, when the current rule has a
     * master id, that master rule from the cache. The inherit path is the parent's path plus the
     * parent id: a parent with a blank path and id "200" gives "200", and a parent with path "100"
     * gives "100,200". The new rule gets dev type "1", a new id, an inherit suffix on its
     * Simplified Chinese name, starts disabled and is added to the tree.
     */
    private void doInherit(CtConvertRuleMetadata currRuleMeta) {
        if (!CtConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(),
                "47156aff000000ac")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }
        String parentId = currRuleMeta.getId();
        // 标品和继承取原生
        CtConvertRuleMetadata parentRuleMeta = currRuleMeta;
        if (StringUtils.isNotBlank(currRuleMeta.getMasterId())) {
            parentId = currRuleMeta.getMasterId();
            parentRuleMeta = CtRuleCacheHelper.getRule(this, parentId);
        }

        // Null is possible only when a master id was present but that rule is not in the cached
        // tree.
        if (parentRuleMeta == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到原生规则。", "CtConvertRuleEdit_75", BOS_CTBOTP_PLUGIN));
            return;
        }
        currRuleMeta.setParentId(parentId);
        // The master id is cleared, so the new rule points to its parent only through parentId and
        // the inherit path.
        currRuleMeta.setMasterId("");
        String inheritPath = parentRuleMeta.getInheritPath();
        if (StringUtils.isBlank(inheritPath)) {
            inheritPath = parentId;
        } else {
            inheritPath = inheritPath + "," + parentId;
        }

        currRuleMeta.setInheritPath(inheritPath);
        currRuleMeta.setDevType("1");
        // 重新生一个id
        currRuleMeta.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        currRuleMeta.getName().setLocaleValue_zh_CN(String.format(ResManager.loadKDString("%s_继承", "CtConvertRuleEdit_78", BOS_CTBOTP_PLUGIN),
                currRuleMeta.getName().getLocaleValue_zh_CN()));
        currRuleMeta.getRuleElement().setEnabled(false);
        currRuleMeta.setCreateDate(TimeServiceHelper.now());

        CtRuleTreeNode ruleTreeNode = CtRuleCacheHelper.addRule(this, currRuleMeta);
        this.currRuleNode = ruleTreeNode;
        this.ruleMetadata = currRuleMeta;
        this.getModel().setValue("fid", currRuleMeta.getId());
        this.getModel().setValue("fname", currRuleMeta.getName().toString());
        this.getModel().setValue("fenabled", currRuleMeta.getRuleElement().isEnabled());
        TreeNode treeNode = ruleTreeNode.buildTreeNode();

        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addNode(treeNode);
        this.setFocusRule();
    }

    /**
     * Creates an extension (dev type "2") of the current rule. A rule may have at most one
     * extension that is not deleted, counted among its direct children. The extension keeps the
     * current rule as parent, keeps an existing master id or uses the current id as master,
     * appends the current id to the inherit path, and gets a new id and create date. Unlike copy
     * and inherit, its enabled state is kept and the suffix goes on the current-locale name value.
     */
    private void doExt(CtConvertRuleMetadata currRuleMeta) {
        if (!CtConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(),
                "4715a0df000000ac")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }
        CtRuleTreeNode currRuleNode = getCurrRuleNode();
        int extCount = 0;
        // Children marked deleted are ignored, so after deleting an extension a new one can be
        // created in the same session.
        for (CtRuleTreeNode childNode : currRuleNode.getChildren().values()) {
            if (!childNode.isDeleted() && "2".equals(childNode.getDevType())) {
                extCount++;
            }
        }

        if (extCount > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("您所选的规则，已经存在了扩展，不允许扩展多次。", "CtConvertRuleEdit_66", BOS_CTBOTP_PLUGIN));
            return;
        }
        currRuleMeta.setParentId(currRuleMeta.getId());
        // Extending an extension keeps the original master: with master id "100" and current id
        // "300" the master stays "100", while a rule without a master gets master "300".
        if (StringUtils.isBlank(currRuleMeta.getMasterId())) {
            currRuleMeta.setMasterId(currRuleMeta.getId());
        }
        String inheritPath = currRuleMeta.getInheritPath();
        if (StringUtils.isBlank(inheritPath)) {
            inheritPath = currRuleMeta.getId();
        } else {
            inheritPath = inheritPath + "," + currRuleMeta.getId();
        }

        currRuleMeta.setInheritPath(inheritPath);
        currRuleMeta.setDevType("2");
        // 重新生一个id
        currRuleMeta.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        currRuleMeta.getName().setLocaleValue(String.format(ResManager.loadKDString("%s_扩展", "CtConvertRuleEdit_79", BOS_CTBOTP_PLUGIN),
                currRuleMeta.getName().getLocaleValue()));
        currRuleMeta.setCreateDate(TimeServiceHelper.now());

        CtRuleTreeNode ruleTreeNode = CtRuleCacheHelper.addRule(this, currRuleMeta);
        this.currRuleNode = ruleTreeNode;
        this.ruleMetadata = currRuleMeta;
        this.getModel().setValue("fid", currRuleMeta.getId());
        this.getModel().setValue("fname", currRuleMeta.getName().toString());
        TreeNode treeNode = ruleTreeNode.buildTreeNode();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addNode(treeNode);
        this.setFocusRule();
    }

    /**
     * Writes the form state back into the current tree node and returns the rule's metadata, or
     * null when fid is blank or the node is not in the cached tree. The enabled flag is copied
     * onto the node and the node is marked changed in every case, so save always includes it in
     * the modify list. For a rule that cannot be modified nothing else is taken from the form.
     * Otherwise the rule is filled from the form, the node is renamed, and its design JSON is
     * rebuilt against the parent rule for the current ISV.
     */
    private CtConvertRuleMetadata doModify() {
        String currRuleId = (String) this.getModel().getValue("fid");
        if (StringUtils.isBlank(currRuleId)) {
            return null;
        }
        CtRuleTreeNode rootRuleNode = CtRuleCacheHelper.getRootRuleNode(this);
        CtRuleTreeNode currRuleNode = rootRuleNode.searchRule(currRuleId);
        if (currRuleNode == null) {
            return null;
        }
        CtConvertRuleMetadata ruleMetadata = currRuleNode.deserialize(rootRuleNode);
        // Unboxing assumes fenabled holds a value; doSaveAll later copies this node flag back onto
        // the metadata.
        currRuleNode.setEnabled((Boolean) this.getModel().getValue("fenabled"));
        currRuleNode.setChanged(true);
        if (!currRuleNode.isCanModify()) {
            // The tree is put back into the cache in both branches so that the enabled and changed
            // flags reach later readers of CtRuleCacheHelper.
            CtRuleCacheHelper.putRootRuleNode(this, rootRuleNode);
            return ruleMetadata;
        }

        // 拿到的是当前对应树节点规则，读取字段填充对应的树节点
        ruleMetadata = getRule(ruleMetadata);
        currRuleNode.setName(ruleMetadata.getName().toString());
        String currentIsv = ISVService.getISVInfo().getId();

        CtConvertRuleMetadata parentRuleMeta = CtRuleCacheHelper.getRule(this, ruleMetadata.getParentId());
        // Only the design JSON of the freshly built node is copied; the existing node keeps its
        // other flags, such as newed and deleted.
        CtRuleTreeNode newNode = CtRuleTreeNode.buildRuleNode(parentRuleMeta, ruleMetadata, currentIsv);

        currRuleNode.setDesignJson(newNode.getDesignJson());

        CtRuleCacheHelper.putRootRuleNode(this, rootRuleNode);
        return ruleMetadata;
    }

    /**
     * Removes the current rule from the tree view and the cached tree. Rules already stored in the
     * database need the delete permission item and must be disabled in the form; rules added in
     * this session skip both checks. Rules that cannot be modified are never deleted. The node
     * returned by deleteRule becomes current and is bound to the form; the database is changed
     * only when the tree is saved.
     */
    private void doDelete() {
        String currRuleId = (String) this.getModel().getValue("fid");
        if (StringUtils.isBlank(currRuleId)) {
            return;
        }
        CtRuleTreeNode rootRuleNode = CtRuleCacheHelper.getRootRuleNode(this);
        CtRuleTreeNode currRuleNode = rootRuleNode.searchRule(currRuleId);
        if (currRuleNode == null) {
            return;
        }
        if (!currRuleNode.isNewed()) {
            // 校验删除规则权限
            if (!CtConvertRuleRightChecker
                    .hasRight(this.getView().getFormShowParameter().getCheckRightAppId(), "4715e1f1000000ac")) {
                this.getView().showTipNotification(getMultiLNoOperationPermission());
                return;
            }
            boolean isEnable = (Boolean) this.getModel().getValue("fenabled");
            if (isEnable) {
                this.getView().showTipNotification(ResManager.loadKDString("已启用的规则，不允许删除。", "CtConvertRuleEdit_60", BOS_CTBOTP_PLUGIN));
                return;
            }
        }

        if (!currRuleNode.isCanModify()) {
            this.getView().showTipNotification(ResManager.loadKDString("您所选的是预置规则，不允许被删除。", "CtConvertRuleEdit_3", BOS_CTBOTP_PLUGIN));
            return;
        }
        // 删除记录
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.deleteNode(currRuleId);
        // The returned node is the one to show next; null means no rule is left: a blank one is bound.
        CtRuleTreeNode nextRuleNode = CtRuleCacheHelper.deleteRule(this, currRuleId);
        this.currRuleNode = nextRuleNode;
        this.getModel().beginInit();
        CtConvertRuleMetadata nextRuleMeta = null;
        if (nextRuleNode == null) {
            nextRuleMeta = new CtConvertRuleMetadata();
            this.getSetRuleHelper().setRule(nextRuleMeta.getRuleElement());
            this.getModel().endInit();
            this.getView().updateView();
            this.setFocusRule();
        } else {
            nextRuleMeta = nextRuleNode.deserialize(rootRuleNode);
            this.ruleMetadata = nextRuleMeta;
            CtConvertRuleElement rule = nextRuleMeta.getRuleElement();
            this.getGetRuleHelper().clearMainEntityTypeCache(rule.getSourceTenant(), rule.getSourceDataCenter(), rule.getSourceEntityNumber(), false);
            this.getGetRuleHelper().clearMainEntityTypeCache(rule.getTargetTenant(), rule.getTargetDataCenter(), rule.getTargetEntityNumber(), true);
            setRule();
            this.getModel().endInit();
            this.getView().updateView();
            this.setFocusRule();
        }

    }

    /**
     * Opens the XML editor for the current rule as a modal form. The XML holds only the
     * differences from the parent rule, or the whole rule when it has no parent. A rule that
     * cannot be modified is opened with lock set to "true" and without a close callback, so
     * nothing is returned; otherwise the callback routes the edited XML to doReceiveXML.
     */
    private void doShowXML() {
        String currRuleId = (String) this.getModel().getValue("fid");
        if (StringUtils.isBlank(currRuleId)) {
            this.getView().showMessage(ResManager.loadKDString("请选择需要查看XML的转换规则。", "CtConvertRuleEdit_4", BOS_CTBOTP_PLUGIN));
            return;
        }
        CtRuleTreeNode rootRuleNode = CtRuleCacheHelper.getRootRuleNode(this);
        CtRuleTreeNode currNode = rootRuleNode.searchRule(currRuleId);
        if (currNode == null) {
            this.getView().showMessage(ResManager.loadKDString("在规则树上，没有找到当前规则。", "CtConvertRuleEdit_5", BOS_CTBOTP_PLUGIN));
            return;
        }

        // 拿到父规则
        CtRuleTreeNode parentNode = rootRuleNode.searchRule(currNode.getParentId());
        String xml = "";
        if (parentNode == null) {
            // 无父规则
            CtConvertRuleTemplate template = new CtConvertRuleTemplate();
            CtConvertRuleMetadata currRule = currNode.deserialize(rootRuleNode);
            xml = template.buildDiffXml(currRule, null, false);
        } else {
            CtConvertRuleMetadata currRule = currNode.deserialize(rootRuleNode);
            CtConvertRuleMetadata parentRule = parentNode.deserialize(rootRuleNode);

            CtConvertRuleTemplate template = new CtConvertRuleTemplate();
            xml = template.buildDiffXml(currRule, parentRule, false);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_convertrulexml");
        showParameter.setCustomParam("xml", xml);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Whether the editor is read-only and whether a result comes back are both decided by
        // isCanModify.
        if (!currNode.isCanModify()) {
            showParameter.setCustomParam("lock", "true");
        } else {
            showParameter.setCloseCallBack(new CloseCallBack(this, "botp_convertrulexml"));
        }
        this.getView().showForm(showParameter);

    }

    /**
     * Applies XML returned by the editor to the current tree node. A blank return value means
     * nothing is changed. The XML is parsed against the parent rule when there is one, the node's
     * design metadata is laid over the result, and a new difference XML against the parent is
     * stored as the design meta's data XML. The node is marked changed, the tree is written back
     * to the cache and the form is rebound from the parsed rule, with isv_tag set after endInit.
     */
    private void doReceiveXML(ClosedCallBackEvent closedCallBackEvent) {
        String xml = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isBlank(xml)) {
            return;
        }
        CtRuleTreeNode rootRuleNode = CtRuleCacheHelper.getRootRuleNode(this);
        String currRuleId = (String) this.getModel().getValue("fid");

        CtRuleTreeNode currNode = rootRuleNode.searchRule(currRuleId);
        String designJson = currNode.getDesignJson();
        // The stored design JSON is the base, so design-only settings not present in the XML
        // survive the edit.
        DesignCtConvertRuleMeta designMeta = SerializationUtils.fromJsonString(designJson, DesignCtConvertRuleMeta.class);

        // 拿到父规则
        CtRuleTreeNode parentNode = rootRuleNode.searchRule(currNode.getParentId());
        CtConvertRuleTemplate template = new CtConvertRuleTemplate();
        CtConvertRuleMetadata xmlRule = null;
        CtConvertRuleMetadata parentRule = null;

        if (parentNode == null) {
            xmlRule = template.getMetadata(xml, null);
        } else {
            parentRule = parentNode.deserialize(rootRuleNode);
            xmlRule = template.getMetadata(xml, parentRule);
            // The parent is deserialized again after getMetadata, so the difference XML below is
            // built against a fresh parent object rather than the one passed to getMetadata.
            parentRule = parentNode.deserialize(rootRuleNode);
        }

        xmlRule.convertFromDesignMeta(designMeta);
        String diffXml = template.buildDiffXml(xmlRule, parentRule, false);
        designMeta.setDataXml(diffXml);
        designJson = SerializationUtils.toJsonString(designMeta);
        currNode.setDesignJson(designJson);
        currNode.setChanged(true);

        CtRuleCacheHelper.putRootRuleNode(this, rootRuleNode);
        this.getModel().beginInit();
        // A new CtSetRuleHelper is used here instead of the cached one, bound to the same view and
        // plugin.
        CtSetRuleHelper helper = new CtSetRuleHelper(this.getView(), this);
        helper.setRule(xmlRule.getRuleElement());
        this.getModel().endInit();
        this.getModel().setValue("isv_tag", xmlRule.getIsv());
        this.getView().updateView();
    }

    /**
     * Saves every changed node of the cached tree. It stops with a message while the platform is
     * deploying or without permission, and the loading overlay is hidden in finally, so every
     * early return clears it. After the database write it logs the changes, deletes removed rules
     * on the tenants of each tenant path, reloads the tree from the database, syncs the rules,
     * refocuses the current rule and rebinds it.
     */
    private void doSaveAll() {
        if (EnvTypeHelper.isDeploying()) {
            this.getView().showMessage(ResManager.loadKDString("平台正在进行系统升级，请稍后再试。", "FormController_9", "bos-form-mvc"));
            return;
        }
        // 参数：应用ID 规则创建或者编辑权限
        if (!CtConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(),
                "4715a0df000000ac")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在保存中，请稍等", "CtConvertRuleEdit_85", BOS_CTBOTP_PLUGIN)));
        try {
            String sourceBill = CtRuleCacheHelper.getSourceEntityNumber(this.getView());
            String sourceTenant = CtRuleCacheHelper.getSourceTenant(this.getView());
            String sourceDataCenter = CtRuleCacheHelper.getSourceDataCenter(this.getView());
            String targetBill = CtRuleCacheHelper.getTargetEntityNumber(this.getView());
            String targetTenant = CtRuleCacheHelper.getTargetTenant(this.getView());
            String targetDataCenter = CtRuleCacheHelper.getTargetDataCenter(this.getView());
            // Both bill numbers come from CtRuleCacheHelper, and a rule pair cannot be saved
            // without either one.
            if (StringUtils.isBlank(sourceBill)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前规则没有确定源单，不允许保存。", "CtConvertRuleEdit_8", BOS_CTBOTP_PLUGIN));
                return;
            }
            if (StringUtils.isBlank(targetBill)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前规则没有确定目标单，不允许保存。", "CtConvertRuleEdit_9", BOS_CTBOTP_PLUGIN));
                return;
            }

            CtRuleTreeNode rootRuleNode = CtRuleCacheHelper.getRootRuleNode(this);
            // The flattened list holds nodes from every level of the tree, so inherited and
            // extension rules are classified like top-level ones.
            List<CtRuleTreeNode> ruleNodes = rootRuleNode.mergeAllChildren();
            List<CtConvertRuleMetadata> addList = new ArrayList<>();
            List<CtConvertRuleMetadata> modifyList = new ArrayList<>();
            List<CtConvertRuleMetadata> delList = new ArrayList<>(); // 保存日志用
            List<String> delRuleIds = new ArrayList<>();
            for (CtRuleTreeNode ruleNode : ruleNodes) {
                CtConvertRuleMetadata ruleMetadata = ruleNode.deserialize(rootRuleNode);
                // The node's flag wins because doModify stores the form's enabled value on the
                // node, not in the serialized rule.
                ruleMetadata.getRuleElement().setEnabled(ruleNode.isEnabled());
                // 删除
                if (ruleNode.isDeleted()) {
                    if (!ruleNode.isNewed()) {
                        delRuleIds.add(ruleNode.getId());
                        delList.add(ruleMetadata);
                    }
                    continue;
                } else if (ruleNode.isNewed()) {
                    addList.add(ruleMetadata);
                } else if (ruleNode.isChanged()) {
                    modifyList.add(ruleMetadata);
                    // Only modifiable rules get a new modifier and modify date; other changed
                    // rules are saved with only their enabled flag updated.
                    if (ruleNode.isCanModify()) {
                        ruleMetadata.setModifierId(String.valueOf(RequestContext.get().getCurrUserId()));
                        ruleMetadata.setModifyDate(TimeServiceHelper.now());
                    }
                }
            }

            // 生效前发起检查
            List<CtConvertRuleMetadata> allSaveList = new ArrayList<>();
            allSaveList.addAll(modifyList);
            allSaveList.addAll(addList);
            // checkRule shows its own error, and returning here leaves the database untouched.
            if (!this.checkRule(allSaveList)) {
                return;
            }

            for (CtConvertRuleMetadata convertRuleMetadata : modifyList) {
                // 保留当前租户路线
                String tenantPath = convertRuleMetadata.getRuleElement().getTenantPath();
                // A database copy of each rule to modify is kept for writeMetadataLog, which needs
                // the state before this save.
                this.beforeModifyRuleMap.put(convertRuleMetadata.getId(),
                        CtConvertMetaServiceHelper.loadMeta(convertRuleMetadata.getId(), false));
                convertRuleMetadata.getRuleElement().setTenantPath(tenantPath);
            }
            // 保存新增、修改数据
            try (TXHandle h = TX.requiresNew()) {
                try {
                    for (CtConvertRuleMetadata ruleMetadata : modifyList) {
                        CtConvertMetaServiceHelper.save(ruleMetadata);
                    }
                    for (CtConvertRuleMetadata ruleMetadata : addList) {
                        CtConvertMetaServiceHelper.save(ruleMetadata);
                    }
                    if (delRuleIds.size() > 0) {
                        CtConvertMetaServiceHelper.delete(delRuleIds.toArray(new String[0]));
                    }
                } catch (Exception e1) {
                    h.markRollback();
                    log.error(e1);
                    this.getView().showErrorNotification(e1.getMessage());
                    return;
                }
            }
            if (!modifyList.isEmpty()) {
                // The true flag marks these as modifications, which may need an initial metadata
                // log; additions pass false.
                this.writeSaveLog(modifyList, true);
            }
            if (!addList.isEmpty()) {
                this.writeSaveLog(addList, false);
            }
            // Deleted rules are also removed on the remote side: for every distinct tenant path
            // among the cached nodes, the same id list goes to the source tenant and then to the
            // target tenant, with up to ten attempts per tenant until one reports success; a tenant
            // where all ten fail is named in an error notification.
            if (delRuleIds.size() > 0) {
                List<CtRuleTreeNode> nodes = rootRuleNode.mergeAllChildren();
                Set<String> tenantPaths = nodes.stream().map(node -> node.getTenantPath()).collect(Collectors.toSet());
                // 按租户路线同步删除源租户和目标租户中的规则
                for (String number : tenantPaths) {
                    DynamicObject tenantPath = CtTenantPathUtils.getTenantPath(number);

                    // A path number that no longer resolves to a tenant path is skipped.
                    if (tenantPath == null) {
                        continue;
                    }
                    DynamicObject sourceTenantObject = tenantPath.getDynamicObject("sourcetenant");
                    DynamicObject targetTenantObject = tenantPath.getDynamicObject("targettenant");
                    String targetTenantCode = targetTenantObject.getString("tenantid");
                    String targetAccountId = targetTenantObject.getString("accountid");
                    String sourceTenantCode = sourceTenantObject.getString("tenantid");
                    String sourceAccountId = sourceTenantObject.getString("accountid");
                    boolean deleted = false;
                    for (int i = 0; i < 10; i++) {
                        deleted = this.deleteConvertRules(sourceTenantCode, sourceAccountId, delRuleIds);
                        if (deleted) {
                            break;
                        }
                    }
                    if (!deleted) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("删除租户%s系统转换规则失败。",
                                "CtConvertRuleEdit_58", BOS_CTBOTP_PLUGIN), sourceTenantCode + ":" + sourceAccountId));
                    }
                    for (int i = 0; i < 10; i++) {
                        deleted = this.deleteConvertRules(targetTenantCode, targetAccountId, delRuleIds);
                        if (deleted) {
                            break;
                        }
                    }
                    if (!deleted) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("删除租户%s系统转换规则失败。",
                                "CtConvertRuleEdit_58", BOS_CTBOTP_PLUGIN), targetTenantCode + ":" + targetAccountId));
                    }
                }
                // Only rules that existed in the database are logged, because delList and
                // delRuleIds are filled together.
                this.writeDeleteLog(delList);
            }

            // 数据重新加载：
            List<CtConvertRuleMetadata> ruleMetas = loadMetas(sourceBill, targetBill, false);
            // 初始化树
            rootRuleNode = CtRuleTreeNode.BuildRuleTree(ruleMetas);
            CtRuleCacheHelper.putRootRuleNode(this, rootRuleNode);

            TreeNode rootTreeNode = rootRuleNode.buildTreeNodes();
            TreeView tView = (TreeView) this.getView().getControl("tv_rules");
            for (TreeNode childTreeNode : rootTreeNode.getChildren()) {
                // Existing tree-view nodes are updated from the reloaded tree so they show the
                // saved state.
                tView.updateNode(childTreeNode);
            }

            // 同步规则
            String json = this.getPageCache().get(CACHEKEY_RULES);

            CtSyncConvertRule syncConvertRule = new CtSyncConvertRule();
            syncConvertRule.syncConvertRule(json);

            // 聚焦当前节点
            String ruleId = (String) this.getModel().getValue("fid");
            if (StringUtils.isNotBlank(ruleId)) {
                TreeNode currNode = new TreeNode();
                currNode.setId(ruleId);
                tView.focusNode(currNode);
            }

            // The main-entity type caches of both bills are cleared after the reload, so later
            // reads fetch them again.
            this.getGetRuleHelper().clearMainEntityTypeCache(sourceTenant, sourceDataCenter, sourceBill, false);
            this.getGetRuleHelper().clearMainEntityTypeCache(targetTenant, targetDataCenter, targetBill, true);

            // getCacheRuleMetadata returns the metadata this plugin already holds, and the rule is
            // rebound only when that element has an id.
            CtConvertRuleMetadata ruleMetadata = this.getCacheRuleMetadata();
            if (StringUtils.isNotBlank(ruleMetadata.getRuleElement().getId())) {
                this.setRule();
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CtConvertRuleEdit_10", BOS_CTBOTP_PLUGIN));
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Validates enabled rules only and returns false after showing an error at the first rule that
     * fails. The keys of each valid target mapping are split on "|". A two-part key marks that
     * entry as having a mapped field, and a three-part key records its parent entry (its first two
     * parts) as lacking one unless that entry is already recorded. One-part (header) keys are
     * ignored. For example, "b|e|s" together with "b|e" passes in any order, while "b|e|s" alone
     * fails.
     */
    private boolean checkRule(List<CtConvertRuleMetadata> allSaveList) {
        for (CtConvertRuleMetadata ruleMetadata : allSaveList) {
            if (!ruleMetadata.getRuleElement().isEnabled()) {
                continue;
            }
            CtConvertRuleElement ruleElement = ruleMetadata.getRuleElement();

            CtFieldMapPolicy ctFieldMapPolicy = ruleElement.getCtFieldMapPolicy();

            List<CtFieldMapItem> ctFieldMapItems = ctFieldMapPolicy.getCtFieldMapItems();

            Map<String, Boolean> hasEntryFieldForSubEntry = new HashMap<>();
            // 业务校验：如果启用了子单据体,字段映射里面至少要配置一个父级单据体字段 记录下有父级单据体字段映射的子单据体
            for (CtFieldMapItem ctFieldMapItem : ctFieldMapItems) {
                if (ctFieldMapItem == null || !ctFieldMapItem.isValid()) {
                    continue;
                }
                String targetEntityKeys = ctFieldMapItem.getTargetEntityKeys();
                String[] entityArr = targetEntityKeys.split("\\|");
                if (entityArr.length == 2) {
                    // put overwrites an earlier false, so a parent-entry mapping seen after its
                    // sub-entry still satisfies the check.
                    hasEntryFieldForSubEntry.put(targetEntityKeys, true);
                } else if (entityArr.length == 3) {
                    String entryEntityKey = targetEntityKeys.substring(0, targetEntityKeys.lastIndexOf("|"));
                    if (!hasEntryFieldForSubEntry.containsKey(entryEntityKey)) {
                        hasEntryFieldForSubEntry.put(entryEntityKey, false);
                    }
                }
            }

            if (MapUtils.isNotEmpty(hasEntryFieldForSubEntry)) {
                boolean checkResult = hasEntryFieldForSubEntry.values().stream().allMatch(v -> v);
                if (!checkResult) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不支持只配置子单据体字段映射，请配置改子单据体的上级单据体字段映射。",
                            "CtConvertRuleEdit_83", BOS_CTBOTP_PLUGIN));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs the element's own check and the field-map check for each enabled rule, collecting all
     * findings in the shared checkResult under a root CheckPoint, and returns whether the result
     * passed.
     */
    private boolean doCheck(MainEntityTypeDto srcMainTypeDto,
                            MainEntityTypeDto tgtMainTypeDto,
                            List<CtConvertRuleMetadata> ruleMetadatas,
                            CheckResult checkResult) {

        CheckPoint checkPoint = new CheckPoint(null, "");
        for (CtConvertRuleMetadata ruleMetadata : ruleMetadatas) {
            if (ruleMetadata.getRuleElement().isEnabled()) {
                ruleMetadata.getRuleElement().check(srcMainTypeDto, tgtMainTypeDto, checkPoint, checkResult);

                // 字段映射check
                check(ruleMetadata.getRuleElement(), checkPoint, checkResult);
            }
        }
        return checkResult.isPass();
    }

    /**
     * Serializes the check result to JSON and opens the report form as a modal window with a
     * caption stating that the save is refused.
     */
    private void doShowCheckResult(CheckResult checkResult) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_rulecheckreport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("规则启用检查失败，不允许保存。", "CtConvertRuleEdit_11", BOS_CTBOTP_PLUGIN));
        String json = SerializationUtils.toJsonString(checkResult);
        showParameter.setCustomParam("checkresult", json);
        this.getView().showForm(showParameter);
    }

    //#####################################################END MAIN

    //#####################################################Def DATA
    // 加载源单到目标单的规则；没有规则且允许自动创建时，创建一条空白规则并保存
    private List<CtConvertRuleMetadata> loadMetas(String sourceBill, String targetBill, boolean autoCreateNew) {
        // The returned list is added to when a blank rule is created, so it must be mutable.
        List<CtConvertRuleMetadata> ruleMetas = CtConvertMetaServiceHelper.loadMetas(sourceBill, targetBill);
        if (ruleMetas.isEmpty() && autoCreateNew) {
            String tenantPathNumber = this.getPageCache().get("tenantPathNumber");
            CtConvertRuleMetadata newRuleMeta = createBlankRule(tenantPathNumber);

            String currentIsv = ISVService.getISVInfo().getId();
            newRuleMeta.setIsv(currentIsv);
            // The blank rule is saved only when both bill numbers are known; otherwise it is
            // returned without being stored.
            if (StringUtils.isNotBlank(sourceBill) && StringUtils.isNotBlank(targetBill)) {
                CtConvertMetaServiceHelper.save(newRuleMeta);
            }
            ruleMetas.add(newRuleMeta);
        }
        return ruleMetas;
    }

    /**
     * Builds a blank rule from the template and fills the bills, tenants, data centers, apps,
     * names and account numbers from the sourceInfo and targetInfo parameters. setTenantInfo then
     * overwrites the tenant, data center and account number of both sides with the values from the
     * tenant path, and throws when the path is blank or unknown. Each side with a bill number gets
     * that bill as its link entry key and "billhead" as its entity keys.
     */
    private CtConvertRuleMetadata createBlankRule(String tenantPathNumber) {
        Map<String, String> sourceMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("sourceInfo");
        Map<String, String> targetMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("targetInfo");
        CtConvertRuleTemplate template = new CtConvertRuleTemplate();
        CtConvertRuleMetadata newRuleMeta = template.CreateBlankRule();
        newRuleMeta.getRuleElement().setTenantPath(tenantPathNumber);
        newRuleMeta.getRuleElement().setSourceEntityNumber(sourceMap.get("SourceBill"));
        newRuleMeta.getRuleElement().setSourceTenant(sourceMap.get("SourceTenant"));
        newRuleMeta.getRuleElement().setSourceDataCenter(sourceMap.get("SourceDataCenter"));
        newRuleMeta.getRuleElement().setsBizAppId(sourceMap.get("SourceAppId"));
        newRuleMeta.getRuleElement().setsBizAppName(new LocaleString(sourceMap.get("SourceAppName")));
        newRuleMeta.getRuleElement().setSourceEntityName(new LocaleString(sourceMap.get("SourceBillName")));
        newRuleMeta.getRuleElement().setSourceAccountNumber(sourceMap.get("SourceAccountNumber"));

        newRuleMeta.getRuleElement().setTargetEntityNumber(targetMap.get("TargetBill"));
        newRuleMeta.getRuleElement().setTargetTenant(targetMap.get("TargetTenant"));
        newRuleMeta.getRuleElement().setTargetDataCenter(targetMap.get("TargetDataCenter"));
        newRuleMeta.getRuleElement().settBizAppId(targetMap.get("TargetAppId"));
        newRuleMeta.getRuleElement().settBizAppName(new LocaleString(targetMap.get("TargetAppName")));
        newRuleMeta.getRuleElement().setTargetEntityName(new LocaleString(targetMap.get("TargetBillName")));
        newRuleMeta.getRuleElement().setTargetAccountNumber(targetMap.get("TargetAccountNumber"));
        setTenantInfo(tenantPathNumber, newRuleMeta.getRuleElement());

        if (StringUtils.isNotBlank(targetMap.get("TargetBill"))) {
            newRuleMeta.getRuleElement().getCtLinkEntityPolicy().setTargetEntryKey(targetMap.get("TargetBill"));
            newRuleMeta.getRuleElement().getCtLinkEntityPolicy().setTargetEntityKeys("billhead");

        }
        if (StringUtils.isNotBlank(sourceMap.get("SourceBill"))) {
            newRuleMeta.getRuleElement().getCtLinkEntityPolicy().setSourceEntryKey(sourceMap.get("SourceBill"));
            newRuleMeta.getRuleElement().getCtLinkEntityPolicy().setSourceEntityKeys("billhead");
        }
        return newRuleMeta;
    }

    // 获取UI控件里的值，填充转换规则
    private CtConvertRuleMetadata getRule(CtConvertRuleMetadata ruleMetadata) {
        CtConvertRuleElement rule = ruleMetadata.getRuleElement();
        CtGetRuleHelper helper = this.getGetRuleHelper();

        rule = helper.getRule(rule);
        return ruleMetadata;
    }

    // 填充转换规则到UI
    private void setRule() {
        CtConvertRuleMetadata ruleMetadata = this.getCacheRuleMetadata();
        CtConvertRuleElement ruleElement = ruleMetadata.getRuleElement();
        if (StringUtils.isBlank(ruleElement.getTenantPath())) {
            throw new KDBizException(String.format(ResManager.loadKDString("标识为:%s的规则未绑定租户路线。", "CtConvertRuleEdit_59", BOS_CTBOTP_PLUGIN),
                    ruleElement.getId()));
        }
        this.getPageCache().put("tenantPathNumber", ruleElement.getTenantPath());
        DynamicObject tenantPath = CtTenantPathUtils.getTenantPath(ruleElement.getTenantPath());
        if (tenantPath != null) {
            this.getModel().setValue("tenantpath", tenantPath.getPkValue());
            DynamicObject sourceTenant = (DynamicObject) tenantPath.get("sourcetenant");
            this.getModel().setValue("fsourcetenant", sourceTenant.getString("tenantid"));
            this.getModel().setValue("fsourceaccountnumber", sourceTenant.getString("accountnumber"));
            ruleElement.setSourceTenant(sourceTenant.getString("tenantid"));
            ruleElement.setSourceDataCenter(sourceTenant.getString("accountid"));
            ruleElement.setSourceAccountNumber(sourceTenant.getString("accountnumber"));

            DynamicObject targetTenant = (DynamicObject) tenantPath.get("targettenant");
            this.getModel().setValue("ftargettenant", targetTenant.getString("tenantid"));
            this.getModel().setValue("ftargetaccountnumber", targetTenant.getString("accountnumber"));
            ruleElement.setTargetTenant(targetTenant.getString("tenantid"));
            ruleElement.setTargetDataCenter(targetTenant.getString("accountid"));
            ruleElement.setTargetAccountNumber(targetTenant.getString("accountnumber"));
            // isv_tag is set for any known tenant path, even when the rule values themselves are
            // not bound.
            this.getModel().setValue("isv_tag", ruleMetadata.getIsv());
            CtSetRuleHelper setRuleHelper = getSetRuleHelper();
            if (ruleElement.getId() != null) {
                setRuleHelper.setRule(ruleElement);
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("租户路线编码:%s不存在。", "CtConvertRuleEdit_84", BOS_CTBOTP_PLUGIN),
                    ruleElement.getTenantPath()));
        }
    }

    /**
     * Focuses the tree node named by fid and applies the lock state. With no current node the form
     * is locked and the ISV label hidden; otherwise the form is locked and the ISV label shown
     * exactly when the node cannot be modified.
     */
    private void setFocusRule() {
        CtRuleTreeNode currRuleNode = getCurrRuleNode();
        CtConvertRuleMetadata metadata = this.getCacheRuleMetadata();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        String ruleId = (String) this.getModel().getValue("fid");
        if (StringUtils.isNotBlank(ruleId)) {
            TreeNode currNode = new TreeNode();
            currNode.setId(ruleId);
            tView.focusNode(currNode);
        }

        CtLockRuleHelper lockRuleHelper = this.getLockRuleHelper();
        if (currRuleNode == null) {
            lockRuleHelper.lockRule(true);
            lockRuleHelper.setLabelIsvVisible(false);
        } else {
            lockRuleHelper.lockRule(!currRuleNode.isCanModify());
            lockRuleHelper.setLabelIsvVisible(!currRuleNode.isCanModify());
        }

    }
    //#####################################################END Def

    //#####################################################UTILS
    private void setTenantInfo(String tenantPathNumber, CtConvertRuleElement ruleElement) {
        if (StringUtils.isBlank(tenantPathNumber)) {
            tenantPathNumber = ruleElement.getTenantPath();
        }
        if (StringUtils.isNotBlank(tenantPathNumber)) {
            DynamicObject tenantPath = CtTenantPathUtils.getTenantPath(tenantPathNumber);
            if (tenantPath != null) {
                DynamicObject sourceTenant = (DynamicObject) tenantPath.get("sourcetenant");

                String sourceTenantCode = sourceTenant.getString("tenantid");
                String sourceAccountId = sourceTenant.getString("accountid");
                String sourceAccountNumber = sourceTenant.getString("accountnumber");

                ruleElement.setSourceTenant(sourceTenantCode);
                ruleElement.setSourceDataCenter(sourceAccountId);
                ruleElement.setSourceAccountNumber(sourceAccountNumber);
                this.getModel().setValue("fsourcetenant", sourceTenantCode);
                this.getModel().setValue("fsourceaccountnumber", sourceAccountNumber);
                this.getPageCache().put("SourceTenant", sourceTenantCode);
                this.getPageCache().put("SourceDataCenter", sourceAccountId);
                DynamicObject targetTenant = (DynamicObject) tenantPath.get("targettenant");
                String targetTenantCode = targetTenant.getString("tenantid");
                String targetAccountId = targetTenant.getString("accountid");
                String targetAccountNumber = targetTenant.getString("accountnumber");

                ruleElement.setTargetTenant(targetTenantCode);
                ruleElement.setTargetDataCenter(targetAccountId);
                ruleElement.setTargetAccountNumber(targetAccountNumber);
                this.getModel().setValue("ftargettenant", targetTenantCode);
                this.getModel().setValue("ftargetaccountnumber", targetAccountNumber);
                this.getPageCache().put("TargetTenant", targetTenantCode);
                this.getPageCache().put("TargetDataCenter", targetAccountId);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("租户路线编码:%s不存在。", "CtConvertRuleEdit_84", BOS_CTBOTP_PLUGIN),
                        tenantPathNumber));
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("标识为:%s的规则未绑定租户路线。", "CtConvertRuleEdit_59", BOS_CTBOTP_PLUGIN),
                    ruleElement.getId()));
        }
    }

    /**
     * Nothing is filled until both the source and target entity numbers are known.
     */
    private void setCtrlPropsValue() {
        if (StringUtils.isBlank(CtRuleCacheHelper.getSourceEntityNumber(this.getView()))
                || StringUtils.isBlank(CtRuleCacheHelper.getTargetEntityNumber(this.getView()))) {
            return;
        }
        CtSetRuleHelper helper = this.getSetRuleHelper();
        CtConvertRuleMetadata ruleMetadata = this.getCacheRuleMetadata();
        CtConvertRuleElement ruleElement = ruleMetadata.getRuleElement();
        helper.fillLinkEntityCombo(ruleElement);
    }

    /**
     * Writes the operation log and then the metadata log. For modifications the remark gets a
     * modify suffix and isNeedInit allows an initial metadata log to be written first.
     */
    private void writeSaveLog(List<CtConvertRuleMetadata> rules, boolean isNeedInit) {
        String opName = ResManager.loadKDString("保存", "CtConvertRuleEdit_64", BOS_CTBOTP_PLUGIN);
        this.writeLog(rules, opName);
        StringBuilder remarkBuilder = new StringBuilder(ResManager.loadKDString("转换规则", "CtConvertRuleEdit_70", BOS_CTBOTP_PLUGIN));
        if (isNeedInit) {
            remarkBuilder.append(ResManager.loadKDString("_修改", "CtConvertRuleEdit_71", BOS_CTBOTP_PLUGIN));
        }
        this.writeMetadataLog(rules, MetaLogType.BotpSave.getValue(), isNeedInit, remarkBuilder.toString());
    }

    /**
     * Only the operation log is written for deletions; no metadata log is added.
     */
    private void writeDeleteLog(List<CtConvertRuleMetadata> rules) {
        String opName = ResManager.loadKDString("删除", "CtConvertRuleEdit_62", BOS_CTBOTP_PLUGIN);
        this.writeLog(rules, opName);
    }

    /**
     * Writes one operation log per rule in a single batch. Source and target display names come
     * from the first rule, which is correct because every rule on this page belongs to one bill
     * pair, and the list must not be empty. The app id falls back to a single space when the app
     * number is empty, unknown or its lookup throws a KDException, which is logged. Each
     * description reads source -> target: rule name(rule id), then the operation name and a
     * success word.
     */
    private void writeLog(List<CtConvertRuleMetadata> rules, String opName) {
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        List<AppLogInfo> appLogInfoList = new ArrayList<>(10);
        CtGetRuleHelper getRuleHelper = this.getGetRuleHelper();
        MainEntityTypeDto srcMainTypeDto = getRuleHelper.getMainEntityTypeFromCache(rules.get(0).getRuleElement().getSourceTenant(),
                rules.get(0).getRuleElement().getSourceDataCenter(), rules.get(0).getRuleElement().getSourceEntityNumber(), false);
        MainEntityTypeDto targetMainTypeDto = getRuleHelper.getMainEntityTypeFromCache(rules.get(0).getRuleElement().getTargetTenant(),
                rules.get(0).getRuleElement().getTargetDataCenter(), rules.get(0).getRuleElement().getTargetEntityNumber(), true);
        AppLogInfo logInfo;
        for (CtConvertRuleMetadata ruleMetadata : rules) {
            logInfo = new AppLogInfo();
            logInfo.setUserID(RequestContext.get().getCurrUserId());
            String appNumber = srcMainTypeDto == null ? "" : srcMainTypeDto.getBizAppNumber();
            String appId = " ";
            if (StringUtils.isNotEmpty(appNumber)) {
                try {
                    AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
                    if (null != appInfo) {
                        appId = appInfo.getId();
                    }
                } catch (KDException e) {
                    log.error(e);
                }
            }
            logInfo.setBizAppID(appId);
            logInfo.setBizObjID("botp_crlist");
            logInfo.setOrgID(RequestContext.get().getOrgId());
            logInfo.setOpTime(TimeServiceHelper.now());
            logInfo.setClientType(RequestContext.get().getClient());
            logInfo.setClientIP(RequestContext.get().getLoginIP());
            logInfo.setOpName(opName);
            String msg = String.format(ResManager.loadKDString("%1$s -> %2$s：%3$s(%4$s)，%5$s成功", "CtConvertRuleEdit_80", BOS_CTBOTP_PLUGIN),
                    srcMainTypeDto == null ? "" : srcMainTypeDto.getDisplayName(),
                    targetMainTypeDto == null ? "" : targetMainTypeDto.getDisplayName(),
                    ruleMetadata.getRuleElement().getName().toString(),
                    ruleMetadata.getId(), opName);
            logInfo.setOpDescription(msg);
            appLogInfoList.add(logInfo);
        }
        logService.addBatchLog(appLogInfoList);
    }

    /**
     * Writes one metadata log per rule, using ids drawn in a single batch. For a modification of a
     * rule that has no metadata log yet, an initial log holding the database copy kept before the
     * save is written first. Additions get a remark suffix by dev type: "1" for inherit, "2" for
     * extend, anything else for new. The log XML is built from the cached tree, which at this
     * point still holds the state that was just saved.
     */
    private void writeMetadataLog(List<CtConvertRuleMetadata> rules, int metaLogType, boolean isNeedInit, String remark) {
        MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);

        long[] globalLongIds = new long[]{};
        if (!rules.isEmpty()) {
            globalLongIds = DB.genGlobalLongIds(rules.size());
        }
        for (int i = 0; i < rules.size(); i++) {
            CtConvertRuleMetadata rule = rules.get(i);
            long logId = globalLongIds[i];
            String metaId = rule.getId();
            // Meta number joins the two bill numbers with a dash, for example "SRC-TGT".
            String metaNumber = rule.getRuleElement().getSourceEntityNumber() + "-" + rule.getRuleElement().getTargetEntityNumber();
            //修改转换规则时，如果mds中无转换规则的数据，则需要同步生产一份保存时的数据
            if (isNeedInit
                    && CollectionUtils.isEmpty(logService.queryMetaIds(Stream.of(metaId).collect(Collectors.toList())))) {
                CtConvertRuleTemplate template = new CtConvertRuleTemplate();
                String sourceXmlData = template.buildDiffXml(this.beforeModifyRuleMap.get(rule.getId()), null, false);
                long initLogId = DB.genGlobalLongId();
                logService.addBotpMetaLog(metaId, metaNumber, sourceXmlData, MetaLogType.BotpInit.getValue(), initLogId, rule.getBizappId(), remark);
            }

            String remarkDesc = remark;
            if (!isNeedInit) {
                String remarkSuffix = ResManager.loadKDString("_新增", "CtConvertRuleEdit_67", BOS_CTBOTP_PLUGIN);
                if ("1".equals(rule.getDevType())) {
                    remarkSuffix = ResManager.loadKDString("_继承", "CtConvertRuleEdit_61", BOS_CTBOTP_PLUGIN);
                } else if ("2".equals(rule.getDevType())) {
                    remarkSuffix = ResManager.loadKDString("_扩展", "CtConvertRuleEdit_69", BOS_CTBOTP_PLUGIN);
                }
                remarkDesc = remark + remarkSuffix;
            }
            logService.addBotpMetaLog(metaId, metaNumber, getRuleXml(rule.getId()), metaLogType, logId, rule.getBizappId(), remarkDesc);
        }
    }

    /**
     * Returns the full XML of the rule in the cached tree, not a difference against its parent, or
     * an empty string when the id is not in the tree.
     */
    private String getRuleXml(String ruleId) {
        CtRuleTreeNode rootRuleNode = CtRuleCacheHelper.getRootRuleNode(this);
        CtRuleTreeNode currNode = rootRuleNode.searchRule(ruleId);
        String xml = "";
        if (currNode != null) {
            CtConvertRuleTemplate template = new CtConvertRuleTemplate();
            CtConvertRuleMetadata currRule = currNode.deserialize(rootRuleNode);
            xml = template.buildDiffXml(currRule, null, false);
        }
        return xml;
    }

    /**
     * Shared localized message for every failed permission check in this form.
     */
    private String getMultiLNoOperationPermission() {
        return ResManager.loadKDString("没有操作权限!", "CtConvertRuleEdit_74", BOS_CTBOTP_PLUGIN);
    }
    //#####################################################END UTILS

    //#####################################################check单表头字段映射

    public void check(CtConvertRuleElement rule, CheckPoint parentPoint, CheckResult checkResult) {
        CheckPoint checkPoint = new CheckPoint(parentPoint, ResManager.loadKDString("字段映射", "CtFieldMapPolicy_0", BOS_CTBOTP_PLUGIN));
        for (CtFieldMapItem item : rule.getCtFieldMapPolicy().getCtFieldMapItems()) {
            itemCheck(rule, item, checkPoint, checkResult);
        }
    }

    /**
     * Items without a target field key are skipped.
     */
    public void itemCheck(CtConvertRuleElement rule, CtFieldMapItem item, CheckPoint parentPoint, CheckResult checkResult) {
        if (StringUtils.isBlank(item.getTargetFieldKey())) {
            return;
        }

    }

    private void addErrorMessage(CheckPoint checkPoint, CheckResult checkResult, String errMessage) {
        checkResult.addErrorMessage(checkPoint, errMessage);
    }

    /**
     * Posts the rule ids as a DeleteRuleDto JSON body to the DELETERULES API of the given tenant
     * and account. Success requires a non-blank response whose status parses as true and whose
     * errorCode equals the string "0"; for example {"status":true,"errorCode":"0"} succeeds while
     * errorCode "1" fails. Any failure, including parse errors or a missing field inside the try
     * block, is logged and raised as a KDBizException naming tenant:account.
     */
    private boolean deleteConvertRules(String tenant, String accountId, List<String> ruleIds) {

        boolean deleted = false;
        try {
            DeleteRuleDto deleteRuleDto = new DeleteRuleDto();
            deleteRuleDto.setDelRuleIds(ruleIds);
            String result = CtBotpApiUtils.post(tenant,
                    accountId,
                    CtApiUrlEnum.DELETERULES,
                    SerializationUtils.toJsonString(deleteRuleDto));
            if (StringUtils.isBlank(result)) {
                log.error("result is blank");
                throw new KDBizException(
                        String.format(ResManager.loadKDString("删除租户%s系统转换规则失败。", "CtConvertRuleEdit_58", BOS_CTBOTP_PLUGIN),
                                tenant + ":" + accountId));
            }
            Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
            // errorCode is compared with the string "0", so a numeric 0 in the JSON fails the
            // check.
            if (!Boolean.parseBoolean(openApiResult.get("status").toString()) || !openApiResult.get("errorCode").equals("0")) {
                log.info(result);
                throw new KDBizException(
                        String.format(ResManager.loadKDString("删除租户%s系统转换规则失败。", "CtConvertRuleEdit_58", BOS_CTBOTP_PLUGIN),
                                tenant + ":" + accountId));
            }
            log.info("success deleted ruleids:" + SerializationUtils.toJsonString(ruleIds));
            deleted = true;

        } catch (Exception e) {
            // The failure is only logged here: false lets the caller try again.
            log.error(e);
        }
        return deleted;
    }

    //#####################################################END 单表头字段映射

    //#####################################################镜像联查配置
    public void entryRowClick(RowClickEvent evt) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("mirrorlinkpolicy");
        for (DynamicObject row : rows) {
            row.set("mirrorlinkentity", false);
        }
        this.getView().updateView();
    }
    //#####################################################END 镜像联查配置

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        String billKey = this.getPageCache().get(NetWorkCtrKey);
        if (StringUtils.isNotBlank(billKey)) {
            Set<String> billKeys = new HashSet<>(1);
            billKeys.add(billKey);
            CtRuleNetWorkCtrlUtil.releasePushMutex(FORMID, billKeys);
        }
    }
}
