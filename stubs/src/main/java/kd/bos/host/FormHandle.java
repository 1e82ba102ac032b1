// Stand-in for the host platform: the driving API on one open page: the user's actions and what the page shows.
package kd.bos.host;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class FormHandle {
    private final FormView view;

    FormHandle(FormView view) {
        this.view = view;
    }

    public FormHandle setValue(String field, Object value) {
        view.newRequest();
        view.getModel().setValue(field, value);
        return this;
    }

    public FormHandle setValue(String field, Object value, int row) {
        view.newRequest();
        view.getModel().setValue(field, value, row);
        return this;
    }

    public FormHandle click(String controlKey) {
        view.getControl(controlKey).click();
        return this;
    }

    public FormHandle itemClick(String itemKey) {
        view.newRequest();
        view.itemClick(itemKey);
        return this;
    }

    public OperationResult doOperation(String operateKey) {
        view.newRequest();
        return view.invokeOperation(operateKey);
    }

    public FormHandle selectRows(Object... pks) {
        ((ListView) view).select(pks);
        return this;
    }

    /** Answers the last confirmation shown. */
    public FormHandle answer(MessageBoxResult result) {
        view.answer(result);
        return this;
    }

    public FormHandle upload(String panelKey, String url) {
        ((AttachmentPanel) view.getControl(panelKey)).upload(url);
        return this;
    }

    public void close() {
        view.newRequest();
        view.close();
    }

    public FormView view() {
        return view;
    }

    public IDataModel model() {
        return view.getModel();
    }

    /** "tip: ", "success: ", "error: " or "message: " and the text, oldest first. */
    public List<String> notifications() {
        return view.getNotifications();
    }

    public List<String> confirmations() {
        return view.getConfirmations();
    }

    public List<FormShowParameter> shownForms() {
        return view.getShownForms();
    }

    /** The newest child page this page opened (a shown form with a definition), null if none. */
    public FormHandle child() {
        List<FormView> children = view.getChildren();
        return children.isEmpty() ? null : new FormHandle(children.get(children.size() - 1));
    }

    public List<String> openedUrls() {
        return view.getOpenedUrls();
    }

    public Object returnedData() {
        return view.getReturnData();
    }

    public boolean isVisible(String key) {
        return view.isVisible(key);
    }

    public boolean isEnabled(String key) {
        return view.isEnabled(key);
    }

    public boolean isShown(String key) {
        return view.isShown(key);
    }
}
