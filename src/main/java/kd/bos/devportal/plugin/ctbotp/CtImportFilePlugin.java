/*
 * Collects the rule files uploaded in an attachment panel for an import. The "filename" field
 * holds the uploaded file URLs joined by semicolons. afterUpload adds new URLs to that list and
 * afterRemove takes removed ones out, both working through a set rebuilt from the field each time.
 * Clicking OK returns the joined string to the parent form, and closes the dialog only when the
 * field is not blank.
 */
package kd.bos.devportal.plugin.ctbotp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentPanel;

public class CtImportFilePlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(CtImportFilePlugin.class);

    public static final String FormId_ImportFile = "ctbotp_importfile";

    private static final String KEY_FN = "filename";
    private static final String KEY_FP = "filepanel";
    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners(KEY_BTNOK);
        // The panel must have this plugin registered as its upload listener, otherwise afterUpload
        // and afterRemove never run.
        IAttachmentPanel filePanel = (IAttachmentPanel) this.getControl(KEY_FP);
        filePanel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {

    }

    @Override
    public void afterUpload(UploadEvent evt) {
        List<String> uploadFileUrls = getUploadFileUrls(evt);
        String fieldValue = (String) getModel().getValue(KEY_FN);
        String[] fieldValues = new String[0];
        if (StringUtils.isNotBlank(fieldValue)) {
            fieldValues = StringUtils.split(fieldValue, ";");
        }
        // Merging through a HashSet drops duplicate URLs and does not keep their order. For
        // example, a field of "a;b" plus uploads b and c becomes a, b and c joined in hash order.
        Set<String> fileUrls = new HashSet<>(uploadFileUrls.size());
        for (String fileUrl : uploadFileUrls) {
            fileUrls.add(fileUrl);
        }
        for (String fileUrl : fieldValues) {
            fileUrls.add(fileUrl);
        }
        fieldValue = StringUtils.join(fileUrls.toArray(), ";");
        getModel().setValue(KEY_FN, fieldValue);
    }

    @Override
    public void remove(UploadEvent evt) {

    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // 文件删除 删除字段中文件名
        String fieldValue = (String) getModel().getValue(KEY_FN);
        // An empty field splits to no entries, so the removal below only deletes URLs that are
        // actually present.
        String[] fieldValues = new String[0];
        if (StringUtils.isNotBlank(fieldValue)) {
            fieldValues = StringUtils.split(fieldValue, ";");
        }
        Set<String> fileUrls = new HashSet<>(fieldValues.length);
        for (String fileUrl : fieldValues) {
            fileUrls.add(fileUrl);
        }
        List<String> removeFileUrls = getUploadFileUrls(evt);
        for (String fileUrl : removeFileUrls) {
            boolean removeFlag = fileUrls.remove(fileUrl);
            if (removeFlag) {
                // Only URLs that were actually in the field are logged.
                logger.info(fileUrl + "delete");
            }
        }
        fieldValue = StringUtils.join(fileUrls.toArray(), ";");
        getModel().setValue(KEY_FN, fieldValue);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcCtrl = (Control) evt.getSource();
        if (srcCtrl.getKey().equalsIgnoreCase(KEY_BTNOK))
            doOK();
    }

    private void doOK() {
        // 文件名称
        String fileNames = (String) getModel().getValue(KEY_FN);
        // With nothing uploaded, a tip is shown and the dialog stays open.
        if (StringUtils.isBlank(fileNames)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先上传需要导入的规则文件(*.zip)。",
                            "ImportFilePlugin_0", "bos-botp-formplugin"));
            return;
        }

        this.getView().returnDataToParent(fileNames);
        this.getView().close();
    }

    private List<String> getUploadFileUrls(UploadEvent evt) {
        List<String> fileUrls = new ArrayList<>(evt.getUrls().length);
        // Each entry from the event is cast to a map, and its "url" value is read as the file URL.
        for (Object url : evt.getUrls()) {
            fileUrls.add((String) ((Map<?, ?>) url).get("url"));
        }
        return fileUrls;
    }

}
