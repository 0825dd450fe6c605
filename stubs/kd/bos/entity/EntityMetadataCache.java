// Stand-in for the host platform: reads the metadata files (metadata/<number>.json on the class path).
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.form.FormMetadata;

import net.sf.json.JSONObject;

public class EntityMetadataCache {

	private static final Map<String, FormMetadata> FORMS = new HashMap<>();

	/** The entity type of an entity or form, or null when no metadata has that number. */
	public static MainEntityType getDataEntityType(String number) {
		FormMetadata form = getForm(number);
		return form == null ? null : form.getEntityType();
	}

	public static synchronized FormMetadata getForm(String number) {
		if (number == null || !number.matches("\\w+")) {
			return null;
		}
		if (!FORMS.containsKey(number)) {
			try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".json")) {
				FORMS.put(number, in == null ? null
						: new FormMetadata(number, JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return FORMS.get(number);
	}

	/** The entity whose metadata names this table. */
	public static MainEntityType getByTable(String table) {
		try {
			URL dir = EntityMetadataCache.class.getResource("/metadata");
			for (String file : new File(dir.toURI()).list()) {
				MainEntityType type = getDataEntityType(file.replace(".json", ""));
				if (type != null && table.equalsIgnoreCase(type.getTable())) {
					return type;
				}
			}
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}
}
