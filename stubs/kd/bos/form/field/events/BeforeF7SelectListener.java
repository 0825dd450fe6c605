// Stand-in for the host platform: listens to the opening of a reference field's list (F7).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent e);
}
