// Stand-in for the host platform: the view of a form on a phone; locate asks the phone, whose answer raises locate on the plugins.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.metadata.form.FormMetadata;

public class MobileFormView extends FormView implements IMobileView {

	public MobileFormView(FormShowParameter parameter, FormMetadata metadata, FormView parent) {
		super(parameter, metadata, parent);
	}

	@Override
	public void locate() {
		note("asks the phone where it is");
	}
}
