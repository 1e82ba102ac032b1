/*
 * Rule-file toolbar of a rule list: btnexport writes the selected rules into a zip in the folder
 * chosen in botp_exportpath, btnimport deploys each zip uploaded in ctbotp_importfile, and
 * btncheckin opens the SVN login for the selected rules and checks their files in with the SVN
 * settings it returns. Each shows the result the file utility puts in its JSON.
 */
package kd.bos.devportal.plugin.ctbotp;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

/**
 * Each action calls createFileUtil afresh, so subclasses supply the utility. Nothing is held on
 * the plugin between a click and its callback except the page cache entries.
 */
public abstract class CtBOTPListFilePlugin extends AbstractListPlugin {
    private static final String RES = "bos-ctbotp-formplugin";
    private static final String EXPORT = "btnexport";
    private static final String IMPORT = "btnimport";
    private static final String CHECKIN = "btncheckin";

    protected abstract CtBOTPFileUtil createFileUtil();

    protected abstract String getBotpTypeForGit();

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (EXPORT.equalsIgnoreCase(key)) {
            // Export needs at least one selected rule. The ids are read again when the folder
            // dialog closes, not kept from this click.
            if (getSelectedRows().size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要导出的规则。", "CtBOTPListFilePlugin_0", RES));
                return;
            }
            show(createFileUtil().buildExportShowParameter(), EXPORT);
        } else if (IMPORT.equalsIgnoreCase(key)) {
            show(createFileUtil().buildImportShowParameter(), IMPORT);
        } else if (CHECKIN.equalsIgnoreCase(key)) {
            JSONObject result = new JSONObject();
            // When check-in cannot begin, the utility returns null and puts its reason under error
            // in result.
            FormShowParameter parameter = createFileUtil().buildCheckInShowParameter(selectedIds(), result);
            if (parameter == null) {
                getView().showErrorNotification(result.getString("error"));
                return;
            }
            // Rule ids and the app id go to the page cache so closedCallBack can read them back
            // once the SVN login form closes.
            getPageCache().put("ruleids", (String) parameter.getCustomParam("ruleids"));
            getPageCache().put("bizappid", (String) parameter.getCustomParam("bizappid"));
            show(parameter, CHECKIN);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object data = e.getReturnData();
        // A dialog closed with no data or blank data ends here without any message.
        if (data == null || StringUtils.isBlank(data.toString())) {
            return;
        }
        JSONObject result = new JSONObject();
        if (EXPORT.equals(e.getActionId())) {
            createFileUtil().exportRule(data.toString(), selectedIds(), result);
            showResult(result.get("error"), result.getString("success"));
        } else if (IMPORT.equals(e.getActionId())) {
            // The import dialog returns file URLs joined by semicolons, so a.zip;b.zip deploys
            // a.zip and then b.zip.
            doImport(data.toString().split(";"));
        } else if (CHECKIN.equals(e.getActionId())) {
            // The login form's return data is taken as a map of SVN settings, and the rule ids are
            // parsed back from the cached JSON array text.
            result = createFileUtil().chickInRule(new JSONObject((Map<String, Object>) data),
                    JSONArray.parseArray(getPageCache().get("ruleids")), getPageCache().get("bizappid"));
            // The success text is fixed here; only an error comes from the returned result.
            showResult(result.get("error"), ResManager.loadKDString("签入成功。", "CtBOTPListFilePlugin_1", RES));
        }
    }

    /** Deploys the uploaded zips in turn; the first refused one stops the import with its reason. */
    private void doImport(String[] urls) {
        CtBOTPFileUtil fileUtil = createFileUtil();
        JSONObject result = new JSONObject();
        for (String url : urls) {
            result = new JSONObject();
            // A refusal shows ERROR if it is set, else ImportDataWarnMsg. Earlier zips are not
            // undone, and the list is refreshed before returning.
            if (!fileUtil.uploadRule(url, result)) {
                Object error = result.get("ERROR");
                showResult(error == null ? result.get("ImportDataWarnMsg") : error, null);
                ((ListView) getView()).refresh();
                return;
            }
            // A base data warning only shows a tip, and the loop goes on with the next zip.
            if (result.get("checkBaseDataWarnMsg") != null) {
                getView().showTipNotification(result.getString("checkBaseDataWarnMsg"));
            }
        }
        // Only the SUCCESS text of the last zip's result is shown.
        showResult(null, result.getString("SUCCESS"));
        ((ListView) getView()).refresh();
    }

    private void show(FormShowParameter parameter, String actionId) {
        // The action id routes the form's close to the matching branch of closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(parameter);
    }

    private void showResult(Object error, String success) {
        if (error != null) {
            // Throwables show their message; other values show their text.
            getView().showErrorNotification(error instanceof Throwable ? String.valueOf(((Throwable) error).getMessage()) : error.toString());
        } else {
            getView().showSuccessNotification(success);
        }
    }

    private String[] selectedIds() {
        // Each primary key becomes a string at the same index.
        Object[] pks = getSelectedRows().getPrimaryKeyValues();
        String[] ids = new String[pks.length];
        for (int i = 0; i < pks.length; i++) {
            ids[i] = String.valueOf(pks[i]);
        }
        return ids;
    }
}
