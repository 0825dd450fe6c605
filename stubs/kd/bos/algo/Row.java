// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.util.Map;

public class Row {

	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String name) {
		if (!values.containsKey(name)) {
			throw new IllegalArgumentException("no column " + name);
		}
		return values.get(name);
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public Integer getInteger(String name) {
		Object v = get(name);
		return v == null ? null : ((Number) v).intValue();
	}
}
