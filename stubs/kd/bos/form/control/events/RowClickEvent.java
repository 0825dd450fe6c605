// Stand-in for the host platform: a tap on an entry row; the entry's selected rows tell which.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public RowClickEvent(Object source) {
		super(source);
	}
}
