// Stand-in for the host platform: the view of an open form, as its plugins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

	IDataModel getModel();

	String getPageId();

	FormShowParameter getFormShowParameter();

	<T extends Control> T getControl(String key);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setVisible(Boolean visible, String... keys);

	void showMessage(String message);

	void showTipNotification(String message);

	void showTipNotification(String message, Integer duration);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showOperationResult(OperationResult result, String operateKey);

	void showForm(FormShowParameter parameter);

	IFormView getView(String pageId);

	void sendFormAction(IFormView view);

	void updateView();

	void updateView(String key);

	OperationResult invokeOperation(String operateKey);

	<T> T getService(Class<T> serviceClass);

	void executeClientCommand(String command, Object... args);

	void close();
}
