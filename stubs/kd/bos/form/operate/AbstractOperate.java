// Stand-in for the host platform: an operation of a form, raised by invokeOperation; save stores the record.
package kd.bos.form.operate;

public class AbstractOperate {

	private final String operateKey;

	public AbstractOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
