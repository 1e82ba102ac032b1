/*
 * Dialog where the user types an export directory. Clicking OK sends the path back to the opening
 * form and closes the dialog, or shows a tip if it is blank.
 */
package kd.bos.devportal.plugin.ctbotp;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CtExportPathPlugin extends AbstractFormPlugin {

    public static final String FormId_ExportPath = "botp_exportpath";

    private static final String KEY_EP = "exportpath";
    private static final String KEY_BTNOK = "btnok";

    public CtExportPathPlugin() {
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(KEY_BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcCtrl = (Control) evt.getSource();
        // Any other clicked control is ignored here, after the base handler has run.
        if (srcCtrl.getKey().equalsIgnoreCase(KEY_BTNOK))
            doOK();
    }

    private void doOK() {
        IDataModel model = this.getModel();
        String exportpath = (String) model.getValue(KEY_EP);
        // A blank path keeps the dialog open, so the parent never receives an empty directory.
        if (StringUtils.isBlank(exportpath)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请填写导出目录。", "CtExportPathPlugin_0", "bos-ctbotp-formplugin"));
            return;
        }

        this.getView().returnDataToParent(exportpath);
        this.getView().close();
    }


}
