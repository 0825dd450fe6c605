// Stand-in for the host platform: what a bill form is shown with: also the pk of the record to open.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

	private Object pkId;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		// a form opens in the status setStatus gives
	}

	@Override
	public String toString() {
		return super.toString() + (pkId == null ? "" : " pk " + pkId);
	}
}
