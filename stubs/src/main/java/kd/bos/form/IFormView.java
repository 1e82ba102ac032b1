// Stand-in for the host platform: an open form page.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    <T extends Control> T getControl(String key);

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showLoading(LocaleString text);

    void hideLoading();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();
}
