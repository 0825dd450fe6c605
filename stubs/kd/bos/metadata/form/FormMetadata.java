// Stand-in for the host platform: what the designer holds for a form: its entity, controls and plugins.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

import net.sf.json.JSONObject;

public class FormMetadata {

	private final String formId;
	private final MainEntityType entityType;
	/** control key to its type word */
	private final Map<String, String> controls = new LinkedHashMap<>();
	/** operation key to what it does beyond its plugins: "deleteentry:entry" deletes the entry grid's selected rows */
	private final Map<String, String> operations = new LinkedHashMap<>();
	private final List<String> plugins = new ArrayList<>();
	private final boolean mobile;

	public FormMetadata(String formId, JSONObject json) {
		this.formId = formId;
		String base = json.optString("extends", null);
		if (base != null) {
			FormMetadata baseForm = EntityMetadataCache.getForm(base);
			entityType = baseForm.entityType;
			controls.putAll(baseForm.controls);
		} else {
			entityType = new MainEntityType(formId, json);
		}
		putAll(controls, json.optJSONObject("controls"));
		putAll(operations, json.optJSONObject("operations"));
		if (json.has("plugins")) {
			for (Object plugin : json.getJSONArray("plugins")) {
				plugins.add((String) plugin);
			}
		}
		mobile = json.optBoolean("mobile");
	}

	private static void putAll(Map<String, String> into, JSONObject words) {
		if (words != null) {
			for (Object key : words.keySet()) {
				into.put((String) key, words.getString((String) key));
			}
		}
	}

	public String getFormId() {
		return formId;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public Map<String, String> getControls() {
		return controls;
	}

	public Map<String, String> getOperations() {
		return operations;
	}

	public List<String> getPlugins() {
		return plugins;
	}

	public boolean isMobile() {
		return mobile;
	}
}
