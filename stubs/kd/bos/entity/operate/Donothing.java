// Stand-in for the host platform: an operation that does nothing of its own; the plugins do the work.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {

	public Donothing(String operateKey) {
		super(operateKey);
	}
}
