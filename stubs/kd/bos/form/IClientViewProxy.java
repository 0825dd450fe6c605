// Stand-in for the host platform: the view's side of the client: control method calls, view states, field properties.
package kd.bos.form;

public interface IClientViewProxy {

	void invokeControlMethod(String key, String methodName, Object... args);

	Object getViewState(String key);

	void setFieldProperty(String key, String property, Object value);
}
