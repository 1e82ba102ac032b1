/*
 * Lists the cross-tenant conversion paths in an entry grid and lets the user open, add, delete and
 * sync the rules of each path. All paths are loaded once when the form's data is created, then
 * kept both as JSON in the page cache under "paths" and in the allPaths field; every later search,
 * selection lookup and delete works on that cached list, not on the server. Toolbar operations
 * reach afterDoOperation and are dispatched by operation key, and only after the operation
 * succeeds. The new-path dialog and the delete confirmation come back through closedCallBack and
 * confirmCallBack. A tenant path number picked in the new-path dialog is kept in the page cache
 * and passed to every rule form opened later from this page.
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.util.CtGetMainEntityTypeUtil;
import kd.bos.designer.util.CtRuleNetWorkCtrlUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtConvertPath;
import kd.bos.entity.ctbotp.dto.CtBotpEntityDto;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.portal.util.TenantUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

/** 转换路径管理 */
public class CtConvertPathEdit extends AbstractTreeListPlugin
    implements RowClickEventListener, SearchEnterListener, HyperLinkClickListener {

  private static Log log = LogFactory.getLog(CtConvertPathEdit.class);

  /**
   * Operation keys are compared case-insensitively in afterDoOperation. KEY_NEW is also the
   * close-callback action id of the new-path dialog, and KEY_DELETE is the callback id of the
   * delete confirmation.
   */
  private static final String KEY_NEW = "new";
  private static final String KEY_MODIFY = "modify";
  private static final String KEY_DELETE = "delete";
  private static final String KEY_SYNC_RULE = "syncrule";

  /**
   * Entry field keys. Each grid row holds the app name, entity number and entity name of both the
   * source and the target. getSelectPath matches rows back to cached paths by the two number
   * fields only.
   */
  private static final String KEY_FSOURCE_BIZAPPNAME = "fsbizappname";
  private static final String KEY_FSOURCE_ENTITY_NUMBER = "fsourceentitynumber";
  private static final String KEY_FSOURCE_ENTITY_NAME = "fsourceentityname";
  private static final String KEY_FTARGET_BIZAPPNAME = "ftbizappname";
  private static final String KEY_FTARGET_ENTITY_NUMBER = "ftargetentitynumber";
  private static final String KEY_FTARGET_ENTITY_NAME = "ftargetentityname";

  private static final String KEY_ENTRY_ENTITY = "entryentity";
  private static final String KEY_SEARCH_PATH = "searchpath";

  // 新增路径对话框
  private static final String FORMID_NEW_CONVERT_PATH = "ct_botp_newconvertpath";
  /**
   * Rule editor form. It is opened for a single path, and it is also the lock scope that syncRule
   * passes to the network-control utility.
   */
  private static final String FORMID_CONVERT_RULE = "ct_botp_convertrule";
  /**
   * Page-cache key for the JSON of the whole path list. beforeClosed removes it.
   */
  private static final String CACHEID_CONVERT_PATHS = "paths";
  private static final String BOS_CTBOTP_PLUGIN = "bos-ctbotp-formplugin";
  /**
   * In-memory mirror of the cached path list. putPathCache sets it together with the JSON, and
   * getPathCache rebuilds it from the JSON when it is null.
   */
  private List<CtConvertPath> allPaths;

  /** 初始化 */
  public void initialize() {
    super.initialize();
    // Toolbar clicks are registered here, but the actions themselves run in afterDoOperation once
    // the platform operation has succeeded.
    this.addItemClickListeners("tbar_main");
    // 获取分录控件
    EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
    // 给分录添加行单击事件监听器
    grid.addRowClickListener(this);
    // 给分录添加Hyper单击事件监听器
    grid.addHyperClickListener(this);

    // One search control serves two callbacks: getSearchList returns suggestions while the user
    // types, and search filters the grid when Enter is pressed.
    Search search = getControl(KEY_SEARCH_PATH);
    search.addEnterListener(this);
  }

  /** 窗口关闭前事件 */
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    // Drops the cached JSON when the form closes. The next afterCreateNewData reloads every path
    // from the service.
    getPageCache().remove(CACHEID_CONVERT_PATHS);
  }

  /** 已创建新的数据，未保存到数据库之前触发 */
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // The full list is fetched only here. Paths added or removed by other users are not seen until
    // the form is reopened, because searches only filter this cached copy.
    List<CtConvertPath> paths = CtConvertMetaServiceHelper.loadAllConvertPaths();
    putPathCache(paths);
    showPaths(paths);
  }

  /** 页面数据绑定之后触发 */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Tenants other than the master tenant lose the new, modify and sync buttons. The delete
    // button stays visible for them.
    if (!TenantUtils.isMasterTenant()) {
      getView().setVisible(false, "btnnew", "btnmodify", KEY_SYNC_RULE);
    }
  }

  /** 页面按钮事件处理 */
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    // A null operation result is treated the same as a failure, so nothing is dispatched.
    if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
      return;
    }

    String opKey = e.getOperateKey();
    if (opKey.equalsIgnoreCase(KEY_NEW)) {
      doNew();
    } else if (opKey.equalsIgnoreCase(KEY_MODIFY)) {
      doModify();
    } else if (opKey.equalsIgnoreCase(KEY_DELETE)) {
      doBeforeDelete();
    } else if (opKey.equalsIgnoreCase(KEY_SYNC_RULE)) {
      syncRule();
    }
  }

  /** 子窗口关闭回调 */
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();

    // The new-path dialog is the only child form here that registers a close callback, with
    // KEY_NEW as its action id.
    if (actionId.equalsIgnoreCase(KEY_NEW)) {
      afterShowNewForm(closedCallBackEvent);
    }
  }

  /** 对话框返回事件 */
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    // Deletion runs only when the delete confirmation is answered Yes. doDelete then reads the
    // grid selection again at that moment.
    if (StringUtils.equalsIgnoreCase(KEY_DELETE, messageBoxClosedEvent.getCallBackId())) {
      if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
        doDelete();
      }
    }
  }

  /** 分录行双击事件 */
  @Override
  public void entryRowDoubleClick(RowClickEvent evt) {
    // A double-click and a hyperlink click both open the rule editor for the clicked row, using
    // the app name, number and name read from the model.
    int rowIndex = evt.getRow();
    Map<String, String> sourceMap = getSourceInfo(rowIndex);
    Map<String, String> targetMap = getTargetInfo(rowIndex);
    showRuleForm(sourceMap, targetMap);
  }

  /** HyperLink点击事件 */
  public void hyperLinkClick(HyperLinkClickEvent evt) {
    int rowIndex = evt.getRowIndex();
    Map<String, String> sourceMap = getSourceInfo(rowIndex);
    Map<String, String> targetMap = getTargetInfo(rowIndex);
    showRuleForm(sourceMap, targetMap);
  }

  /** 搜索框输入时返回候选列表 */
  public List<String> getSearchList(SearchEnterEvent e) {
    Search search = (Search) e.getSource();
    // Suggestions are given only for the searchpath control. Blank text returns null, so no
    // suggestion list is shown.
    if (StringUtils.equals(KEY_SEARCH_PATH, search.getKey())) {
      String searchText = e.getText();
      if (StringUtils.isNotBlank(searchText)) {
        return doSearchList(searchText);
      } else {
        return null;
      }
    }
    return null;
  }

  /** 回车事件触发 */
  public void search(SearchEnterEvent e) {
    Search search = (Search) e.getSource();
    if (StringUtils.equals(KEY_SEARCH_PATH, search.getKey())) {
      String searchText = e.getText();
      // Blank text is passed on too; doSearchByBill treats it as "show all paths".
      doSearchByBill(searchText);
    }
  }

  /** 新增转换路径 */
  private void doNew() {
    // Opened as a modal dialog. Its close callback, keyed by KEY_NEW, leads to afterShowNewForm,
    // which reads the returned source and target DTOs.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(FORMID_NEW_CONVERT_PATH);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    CloseCallBack closeCallBack = new CloseCallBack(this, KEY_NEW);
    showParameter.setCloseCallBack(closeCallBack);
    getView().showForm(showParameter);
  }

  /** 编辑转换路径 */
  private void doModify() {
    EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
    int[] rows = grid.getSelectRows();
    // With no selected rows the user gets a tip and nothing opens.
    if (rows.length == 0) {
      this.getView()
          .showTipNotification(ResManager.loadKDString("未选择数据。", "CtConvertPathEdit_6", BOS_CTBOTP_PLUGIN));
      return;
    }

    int rowCount = this.getModel().getEntryRowCount(KEY_ENTRY_ENTITY);
    if (rowCount == 0) {
      return;
    }

    // The row opened is the model's current row, not the selected-rows array. With several rows
    // selected, only the current row's path is shown.
    int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);
    Map<String, String> sourceMap = getSourceInfo(rowIndex);
    Map<String, String> targetMap = getTargetInfo(rowIndex);

    showRuleForm(sourceMap, targetMap);
  }

  /** 删除路径前提醒 */
  private void doBeforeDelete() {
    EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
    int[] rows = grid.getSelectRows();
    if (rows.length == 0) {
      this.getView()
          .showTipNotification(ResManager.loadKDString("未选择数据。", "CtConvertPathEdit_6", BOS_CTBOTP_PLUGIN));
      return;
    }

    // Selected rows are mapped back to cached paths. The confirmation lists entity names joined by
    // commas: for selected paths A->B and C->D it reads [A,C]->[B,D].
    List<CtConvertPath> selectedPaths = getSelectPath();
    if (selectedPaths.size() > 0) {
      List<String> sourceEntityNames = new ArrayList<>(16);
      List<String> targetEntityNames = new ArrayList<>(16);
      for (CtConvertPath selectedPath : selectedPaths) {
        sourceEntityNames.add(selectedPath.getSourceEntityName());
        targetEntityNames.add(selectedPath.getTargetEntityName());
      }

      ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_DELETE, this);
      String strDeleteConfirmTip =
          String.format(
              ResManager.loadKDString(
                  "您确认要删除[%1$s]->[%2$s]之间的转换规则吗？", "CtConvertPathEdit_0", BOS_CTBOTP_PLUGIN),
              StringUtils.join(sourceEntityNames.toArray(), ","),
              StringUtils.join(targetEntityNames.toArray(), ","));
      // A Yes/No confirmation whose answer returns through confirmCallBack with the KEY_DELETE
      // callback id.
      this.getView()
          .showConfirm(strDeleteConfirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
    }
  }

  /** 删除路径 */
  private void doDelete() {
    List<CtConvertPath> selectedPaths = getSelectPath();
    if (selectedPaths.size() > 0) {
      for (CtConvertPath selectedPath : selectedPaths) {
        boolean existSourceEntity = false;
        boolean existTargetEntity = false;

        // Each side is looked up for its tenant, account and entity number, with the page cache
        // passed along. A non-null DTO counts as the entity existing, and both flags are handed to
        // the delete helper.
        MainEntityTypeDto sourceDto =
            CtGetMainEntityTypeUtil.getMainEntityType(
                selectedPath.getSourceTenant(),
                selectedPath.getSourceAccountId(),
                selectedPath.getSourceEntityNumber(),
                this.getPageCache());
        if (sourceDto != null) {
          existSourceEntity = true;
        }

        MainEntityTypeDto targetDto =
            CtGetMainEntityTypeUtil.getMainEntityType(
                selectedPath.getTargetTenant(),
                selectedPath.getTargetAccountId(),
                selectedPath.getTargetEntityNumber(),
                this.getPageCache());
        if (targetDto != null) {
          existTargetEntity = true;
        }
        Map<String, Object> delResult =
            CtConvertMetaServiceHelper.delete(selectedPath, existSourceEntity, existTargetEntity);
        // The helper's result is read as a map with a Boolean "success" and a String "message". A
        // null map or a missing "success" key stops the whole loop. A failed path shows its
        // message, and the loop moves on to the next selected path.
        if (delResult != null && delResult.containsKey("success")) {
          boolean success = (Boolean) delResult.get("success");
          String message = (String) delResult.get("message");
          if (!success) {
            this.getView().showTipNotification(message);
            continue;
          }
          // After a successful delete: write the audit log, remove the path's grid row, then drop
          // the path from the cached list and re-store it so the page-cache JSON matches the field.
          writeDeleteLog(selectedPath.getSourceEntityNumber(), selectedPath.getTargetEntityNumber());
          int rowIndex = getModel().getEntryRowCount(KEY_ENTRY_ENTITY) - 1;
          while (rowIndex > 0 && !(selectedPath.getSourceEntityNumber().equals(getModel().getValue(KEY_FSOURCE_ENTITY_NUMBER, rowIndex))
              && selectedPath.getTargetEntityNumber().equals(getModel().getValue(KEY_FTARGET_ENTITY_NUMBER, rowIndex)))) {
            rowIndex--;
          }
          getModel().deleteEntryRow(KEY_ENTRY_ENTITY, rowIndex);

          List<CtConvertPath> allPaths = getPathCache();
          // selectedPath is the same instance that getSelectPath took from this cached list, so remove
          // finds it in the list.
          allPaths.remove(selectedPath);
          putPathCache(allPaths);
          this.getView().showSuccessNotification(message);
        } else {
          return;
        }
      }
    }
  }

  /** 同步所选路径的转换规则 */
  private void syncRule() {
    EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
    int[] rows = grid.getSelectRows();
    if (rows.length == 0) {
      this.getView()
          .showTipNotification(ResManager.loadKDString("未选择数据。", "CtConvertPathEdit_6", BOS_CTBOTP_PLUGIN));
      return;
    }

    List<CtConvertPath> selectedPaths = getSelectPath();
    if (selectedPaths.size() == 0) {
      return;
    }
    // One lock key per path, formed as "source|target", for example "pur_order|pur_receive". Keys
    // that cannot be locked are recorded in fails. The returned set of locked keys is what the
    // finally block releases.
    Set<String> billKeys =
        selectedPaths.stream()
            .map(path -> path.getSourceEntityNumber() + "|" + path.getTargetEntityNumber())
            .collect(Collectors.toSet());

    Map<String, Map<String, Object>> fails = new HashMap<>(16);
    Set<String> success = CtRuleNetWorkCtrlUtil.startNetworkCtrl(FORMID_CONVERT_RULE, billKeys, fails);
    try {
      for (CtConvertPath ctConvertPath : selectedPaths) {
        String billKey =
            ctConvertPath.getSourceEntityNumber() + "|" + ctConvertPath.getTargetEntityNumber();
        // A path whose key is in fails is skipped with its lock error, and the remaining paths are
        // still synced.
        if (fails.get(billKey) != null) {
          String failMessage = CtRuleNetWorkCtrlUtil.showErrorMessage(fails, billKey);
          this.getView().showTipNotification(failMessage);
          continue;
        }

        // All rule metadata for the source/target pair is built into one rule tree. The tree is
        // serialized to JSON and handed to CtSyncConvertRule.
        List<CtConvertRuleMetadata> ruleMetas =
            CtConvertMetaServiceHelper.loadMetas(
                ctConvertPath.getSourceEntityNumber(), ctConvertPath.getTargetEntityNumber());
        CtRuleTreeNode rootRuleNode = CtRuleTreeNode.BuildRuleTree(ruleMetas);

        String json = SerializationUtils.toJsonString(rootRuleNode);
        CtSyncConvertRule syncConvertRule = new CtSyncConvertRule();
        syncConvertRule.syncConvertRule(json);
      }
    } catch (Exception e) {
      log.error(e);
      this.getView()
          .showErrorNotification(
              ResManager.loadKDString("同步规则异常。", "CtConvertPathEdit_7", BOS_CTBOTP_PLUGIN));
      return;
    } finally {
      CtRuleNetWorkCtrlUtil.releasePushMutex(FORMID_CONVERT_RULE, success);
    }

    // The success notice appears only when the count of locked keys equals the count of selected
    // paths. For example, 3 paths with 1 lock failure give no success notice, only the failure
    // tip.
    if (selectedPaths.size() == success.size()) {
      this.getView()
          .showSuccessNotification(
              ResManager.loadKDString("同步成功。", "CtConvertRuleEdit_13", BOS_CTBOTP_PLUGIN));
    }
  }

  /**
   * Reads the source and target numbers of each selected row and collects every cached path whose
   * two numbers match, ignoring case. If the grid control is missing, the result is an empty list.
   */
  private List<CtConvertPath> getSelectPath() {
    List<CtConvertPath> selectedPaths = new ArrayList<>(16);
    EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
    if (grid != null) {
      int[] rows = grid.getSelectRows();
      List<CtConvertPath> allPaths = getPathCache();
      for (int rowIndex : rows) {
        String sourceBill = (String) this.getModel().getValue(KEY_FSOURCE_ENTITY_NUMBER, rowIndex);
        String targetBill = (String) this.getModel().getValue(KEY_FTARGET_ENTITY_NUMBER, rowIndex);
        for (CtConvertPath path : allPaths) {
          if (StringUtils.equalsIgnoreCase(sourceBill, path.getSourceEntityNumber())
              && StringUtils.equalsIgnoreCase(targetBill, path.getTargetEntityNumber())) {
            selectedPaths.add(path);
          }
        }
      }
    }
    return selectedPaths;
  }

  /**
   * Each path contributes at most one suggestion: the first of source name, source number, target
   * name, target number that starts with the text, case-sensitively. For text "pur" with source
   * name "Order", source number "pur_order" and target number "pur_recv", only "pur_order" is
   * added. The set removes duplicates, and collection stops once it holds 10 entries.
   */
  private List<String> doSearchList(String searchText) {
    Set<String> searchList = new HashSet<>();
    if (StringUtils.isBlank(searchText)) {
      return new ArrayList<>();
    }

    List<CtConvertPath> allPaths = getPathCache();
    for (CtConvertPath path : allPaths) {
      if (StringUtils.isNotBlank(path.getSourceEntityName())
          && path.getSourceEntityName().indexOf(searchText) == 0) {
        searchList.add(path.getSourceEntityName());
      } else if (StringUtils.isNotBlank(path.getSourceEntityNumber())
          && path.getSourceEntityNumber().indexOf(searchText) == 0) {
        searchList.add(path.getSourceEntityNumber());
      } else if (StringUtils.isNotBlank(path.getTargetEntityName())
          && path.getTargetEntityName().indexOf(searchText) == 0) {
        searchList.add(path.getTargetEntityName());
      } else if (StringUtils.isNotBlank(path.getTargetEntityNumber())
          && path.getTargetEntityNumber().indexOf(searchText) == 0) {
        searchList.add(path.getTargetEntityNumber());
      }

      if (searchList.size() >= 10) {
        break;
      }
    }
    return new ArrayList<>(searchList);
  }

  /**
   * Filters the cached paths and rebuilds the grid. Blank text restores the full list, and other
   * text keeps every path where any of the four fields contains it.
   */
  private void doSearchByBill(String searchText) {
    List<CtConvertPath> allPaths = getPathCache();
    List<CtConvertPath> matchedPaths = new ArrayList<>();

    if (StringUtils.isBlank(searchText)) {
      matchedPaths.addAll(allPaths);
    } else {
      for (CtConvertPath path : allPaths) {
        if (checkPathSourceAndTarget(path, searchText)) {
          matchedPaths.add(path);
        }
      }
    }
    refreshEntryGrid(matchedPaths);
  }

  /**
   * The match is a case-sensitive substring test on each of the four fields. Blank fields never
   * match, which also keeps null values away from indexOf.
   */
  private boolean checkPathSourceAndTarget(CtConvertPath path, String searchText) {
    return (StringUtils.isNotBlank(path.getSourceEntityNumber())
            && path.getSourceEntityNumber().indexOf(searchText) >= 0)
        || (StringUtils.isNotBlank(path.getSourceEntityName())
            && path.getSourceEntityName().indexOf(searchText) >= 0)
        || (StringUtils.isNotBlank(path.getTargetEntityNumber())
            && path.getTargetEntityNumber().indexOf(searchText) >= 0)
        || (StringUtils.isNotBlank(path.getTargetEntityName())
            && path.getTargetEntityName().indexOf(searchText) >= 0);
  }

  /**
   * Shows the given paths unchanged. It is used only for the initial load.
   */
  private void showPaths(List<CtConvertPath> allPaths) {
    refreshEntryGrid(allPaths);
  }

  private void refreshEntryGrid(List<CtConvertPath> paths) {
    getModel().getDataEntity(true);
    DynamicObjectCollection rows = getModel().getEntryEntity(KEY_ENTRY_ENTITY);
    // The entry collection is cleared and rebuilt from the list, with seq counting from 1. Three
    // paths give seq values 1, 2 and 3. updateView then sends the new rows to the client.
    rows.clear();
    EntryType entryType =
        (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_ENTITY);
    int seq = 1;
    for (CtConvertPath path : paths) {
      DynamicObject row = new DynamicObject(entryType);
      row.set("seq", seq);
      row.set(KEY_FSOURCE_BIZAPPNAME, path.getSourceBizAppName());
      row.set(KEY_FSOURCE_ENTITY_NUMBER, path.getSourceEntityNumber());
      row.set(KEY_FSOURCE_ENTITY_NAME, path.getSourceEntityName());
      row.set(KEY_FTARGET_BIZAPPNAME, path.getTargetBizAppName());
      row.set(KEY_FTARGET_ENTITY_NUMBER, path.getTargetEntityNumber());
      row.set(KEY_FTARGET_ENTITY_NAME, path.getTargetEntityName());
      rows.add(row);
      seq += 1;
    }

    getView().updateView(KEY_ENTRY_ENTITY);
  }

  private void afterShowNewForm(ClosedCallBackEvent closedCallBackEvent) {
    @SuppressWarnings({"unchecked"})
    Map<String, Object> params = (Map<String, Object>) closedCallBackEvent.getReturnData();
    // If the dialog returns no data, the grid stays unchanged and no rule form opens.
    if (params == null) {
      return;
    }

    CtBotpEntityDto sourceBillDto = (CtBotpEntityDto) params.get("SourceBillDto");
    DynamicObject tenantPath = (DynamicObject) params.get("TenantPath");
    String tenantPathNumber = "";
    // The tenant path number is kept in the page cache. showRuleForm then sends it to this and
    // every later rule form opened from this page.
    if (tenantPath != null) {
      tenantPathNumber = tenantPath.getString("number");
      getPageCache().put("tenantPathNumber", tenantPathNumber);
    }
    CtBotpEntityDto targetBillDto = (CtBotpEntityDto) params.get("TargetBillDto");
    if (StringUtils.isBlank(sourceBillDto) || StringUtils.isBlank(targetBillDto)) {
      return;
    }
    String sourceAppName = sourceBillDto.getBizAppIdName();
    String sourceBill = sourceBillDto.getNumber();
    String sourceBillName = sourceBillDto.getName();
    String targetAppName = targetBillDto.getBizAppIdName();
    String targetBill = targetBillDto.getNumber();
    String targetBillName = targetBillDto.getName();

    List<CtConvertPath> allPaths = getPathCache();
    // A source/target pair not yet in the cache, compared by number ignoring case, is added both
    // to the cached list and as a new last grid row. The path's bizAppId is set to the target's
    // app id. The rule form opens whether the pair is new or already present.
    if (!existPath(allPaths, sourceBillDto, targetBillDto)) {
      CtConvertPath newPath = new CtConvertPath();
      newPath.setSourceEntityNumber(sourceBill);
      newPath.setSourceEntityName(sourceBillName);
      newPath.setSourceBizAppName(sourceAppName);
      newPath.setTargetEntityNumber(targetBill);
      newPath.setTargetEntityName(targetBillName);
      newPath.setTargetBizAppName(targetAppName);
      newPath.setBizAppId(targetBillDto.getBizAppId());
      newPath.setTargetBizAppId(targetBillDto.getBizAppId());
      newPath.setSourceBizAppId(sourceBillDto.getBizAppId());

      allPaths.add(newPath);
      putPathCache(allPaths);
      getModel().createNewEntryRow(KEY_ENTRY_ENTITY);
      // The newly created row is the last one, so its index is count minus one: 5 rows means index
      // 4.
      int rowIndex = getModel().getEntryRowCount(KEY_ENTRY_ENTITY) - 1;
      getModel().setValue(KEY_FSOURCE_BIZAPPNAME, sourceAppName, rowIndex);
      getModel().setValue(KEY_FSOURCE_ENTITY_NUMBER, sourceBill, rowIndex);
      getModel().setValue(KEY_FSOURCE_ENTITY_NAME, sourceBillName, rowIndex);
      getModel().setValue(KEY_FTARGET_BIZAPPNAME, targetAppName, rowIndex);
      getModel().setValue(KEY_FTARGET_ENTITY_NUMBER, targetBill, rowIndex);
      getModel().setValue(KEY_FTARGET_ENTITY_NAME, targetBillName, rowIndex);
      getView().updateView(KEY_ENTRY_ENTITY);
    }

    // Uses the DTO-based maps, which also carry SourceAppId and TargetAppId. The row-based maps
    // carry only names and numbers.
    showRuleForm(getSourceInfo(sourceBillDto), getTargetInfo(targetBillDto));
  }

  private void showRuleForm(Map<String, String> sourceMap, Map<String, String> targetMap) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(FORMID_CONVERT_RULE);
    // The rule editor opens in a new main tab. checkRightAppId passes this form's own app id to
    // it.
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    showParameter.setCustomParam("sourceInfo", sourceMap);
    showParameter.setCustomParam("targetInfo", targetMap);
    String tenantPathNumber = getPageCache().get("tenantPathNumber");
    if (StringUtils.isNotBlank(tenantPathNumber)) {
      showParameter.setCustomParam("tenantPathNumber", tenantPathNumber);
    }

    showParameter.getCustomParams().put("checkRightAppId", getView().getFormShowParameter().getAppId());
    this.getView().showForm(showParameter);
  }

  /**
   * Reports whether any cached path has the same source and target entity numbers, ignoring case.
   */
  private boolean existPath(
      List<CtConvertPath> allPaths, CtBotpEntityDto sourceBill, CtBotpEntityDto targetBill) {
    for (CtConvertPath path : allPaths) {
      if (StringUtils.equalsIgnoreCase(path.getSourceEntityNumber(), sourceBill.getNumber())
          && StringUtils.equalsIgnoreCase(path.getTargetEntityNumber(), targetBill.getNumber())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Serializes the list into the page cache and points the field at the same list. Callers change
   * the list in place and then call this again to refresh the JSON.
   */
  private void putPathCache(List<CtConvertPath> paths) {
    String pathsJsonString = SerializationUtils.toJsonString(paths);
    getPageCache().put(CACHEID_CONVERT_PATHS, pathsJsonString);
    this.allPaths = paths;
  }

  /**
   * Returns the field when it is set. Otherwise it deserializes the cached JSON, or starts an
   * empty list when nothing is cached, and stores the result in the field so later changes go to
   * that list.
   */
  private List<CtConvertPath> getPathCache() {
    if (this.allPaths != null) {
      return this.allPaths;
    }
    String pathsJsonString = getPageCache().get(CACHEID_CONVERT_PATHS);
    if (StringUtils.isBlank(pathsJsonString)) {
      this.allPaths = new ArrayList<>();
    } else {
      this.allPaths =
          SerializationUtils.fromJsonStringToList(pathsJsonString, CtConvertPath.class);
    }
    return this.allPaths;
  }

  /**
   * Writes an application log entry for a deleted path, recording user, client type, IP, system
   * time and a message built from both entities.
   */
  private void writeDeleteLog(String srcEntityNumber, String targetEntityNumber) {
    ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
    AppLogInfo logInfo = new AppLogInfo();
    logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));

    MainEntityType srcMainType = null;
    MainEntityType targetMainType = null;
    try {
      // If a metadata lookup fails, the error is logged and that entity's display name becomes
      // empty. The log entry is still written.
      srcMainType = EntityMetadataCache.getDataEntityType(srcEntityNumber);
      targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
    } catch (Throwable exp) {
      log.error("读取元数据失败,err:" + exp.getMessage());
    }
    // When the source metadata is missing, appNumber is empty, the app lookup is skipped, and the
    // log keeps the single-space appId.
    String appNumber = srcMainType == null ? "" : srcMainType.getBizAppNumber();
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
    logInfo.setOrgID(0L);

    TimeService timeService = new TimeService();
    logInfo.setOpTime(timeService.getCurrentSystemTime());
    logInfo.setClientType(RequestContext.get().getClient());
    logInfo.setClientIP(RequestContext.get().getLoginIP());
    logInfo.setOpName(
        ResManager.loadKDString("删除", "CtConvertPathEdit_2", BOS_CTBOTP_PLUGIN));

    String msg =
        String.format(
            ResManager.loadKDString(
                "删除转换路线：%1$s(%2$s) 到 %3$s(%4$s)", "CtConvertPathEdit_3", BOS_CTBOTP_PLUGIN),
            srcMainType == null ? "" : srcMainType.getDisplayName().toString(),
            srcEntityNumber,
            targetMainType == null ? "" : targetMainType.getDisplayName().toString(),
            targetEntityNumber);
    logInfo.setOpDescription(msg);
    logService.addLog(logInfo);
  }

  /**
   * Builds the source-info map for the rule form from the grid row: SourceAppName, SourceBill and
   * SourceBillName.
   */
  private Map<String, String> getSourceInfo(int rowIndex) {
    Map<String, String> map = new HashMap<>(6);
    map.put("SourceAppName", (String) getModel().getValue(KEY_FSOURCE_BIZAPPNAME, rowIndex));
    map.put("SourceBill", (String) getModel().getValue(KEY_FSOURCE_ENTITY_NUMBER, rowIndex));
    map.put("SourceBillName", (String) getModel().getValue(KEY_FSOURCE_ENTITY_NAME, rowIndex));
    return map;
  }

  /**
   * Builds the target-info map from the same row, with the matching Target keys.
   */
  private Map<String, String> getTargetInfo(int rowIndex) {
    Map<String, String> map = new HashMap<>(4);
    map.put("TargetAppName", (String) getModel().getValue(KEY_FTARGET_BIZAPPNAME, rowIndex));
    map.put("TargetBill", (String) getModel().getValue(KEY_FTARGET_ENTITY_NUMBER, rowIndex));
    map.put("TargetBillName", (String) getModel().getValue(KEY_FTARGET_ENTITY_NAME, rowIndex));
    return map;
  }

  /**
   * The DTO variant adds SourceAppId alongside the keys the row variant fills.
   */
  private Map<String, String> getSourceInfo(CtBotpEntityDto sourceBillDto) {
    Map<String, String> map = new HashMap<>(7);
    map.put("SourceAppId", sourceBillDto.getBizAppId());
    map.put("SourceAppName", sourceBillDto.getBizAppIdName());
    map.put("SourceBill", sourceBillDto.getNumber());
    map.put("SourceBillName", sourceBillDto.getName());
    return map;
  }

  private Map<String, String> getTargetInfo(CtBotpEntityDto targetBillDto) {
    Map<String, String> map = new HashMap<>(7);
    map.put("TargetAppId", targetBillDto.getBizAppId());
    map.put("TargetAppName", targetBillDto.getBizAppIdName());
    map.put("TargetBill", targetBillDto.getNumber());
    map.put("TargetBillName", targetBillDto.getName());
    return map;
  }
}
