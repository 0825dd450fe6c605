// Stand-in for the host platform: listens to a bill list's filter event.
package kd.bos.form.events;

public interface SetFilterListener {

	void setFilter(SetFilterEvent e);
}
