// Stand-in for the host platform: the page cache of a view: texts by key.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache {

	private final Map<String, String> values = new LinkedHashMap<>();

	public String get(String key) {
		return values.get(key);
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	public Map<String, String> getAll() {
		return values;
	}
}
