// Stand-in for the host platform: the designer's description of a flex panel, turned into a control for a container.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlexPanelAp {

	private String key;

	public void setKey(String key) {
		this.key = key;
	}

	public Map<String, Object> createControl() {
		Map<String, Object> control = new LinkedHashMap<>();
		control.put("type", "flexpanel");
		control.put("key", key);
		return control;
	}
}
