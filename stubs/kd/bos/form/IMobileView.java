// Stand-in for the host platform: a view on a phone, which can ask for the phone's location.
package kd.bos.form;

public interface IMobileView extends IFormView {

	void locate();
}
