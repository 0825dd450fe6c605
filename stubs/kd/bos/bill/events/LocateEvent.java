// Stand-in for the host platform: the phone's answer to a locate request; no location when it could not locate.
package kd.bos.bill.events;

import java.util.EventObject;

public class LocateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final MobLocation mobLocation;

	public LocateEvent(Object source, MobLocation mobLocation) {
		super(source);
		this.mobLocation = mobLocation;
	}

	public MobLocation getMobLocation() {
		return mobLocation;
	}
}
