// Host platform stand-in: a form's view. The stand-in records what it is told in the run's journal.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    <T> T getService(Class<T> type);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer duration);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer duration);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue);

    void showLoading(LocaleString text);

    void hideLoading();

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showForm(FormShowParameter param);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();

}
