// Stand-in for the host platform: a DataSet being grouped: one row per distinct group, with the counts asked for.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

	private final DataSet source;
	private final String[] fields;
	private final List<String> counts = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] fields) {
		this.source = source;
		this.fields = fields;
	}

	/** Counts the rows of each group into a column of this name. */
	public GroupbyDataSet count(String alias) {
		counts.add(alias);
		return this;
	}

	public DataSet finish() {
		Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
		for (Row row : source.rows()) {
			List<Object> key = new ArrayList<>();
			for (String field : fields) {
				key.add(row.get(field));
			}
			Map<String, Object> group = groups.computeIfAbsent(key, k -> {
				Map<String, Object> values = new LinkedHashMap<>();
				for (int i = 0; i < fields.length; i++) {
					values.put(fields[i], k.get(i));
				}
				for (String alias : counts) {
					values.put(alias, 0);
				}
				return values;
			});
			for (String alias : counts) {
				group.put(alias, (Integer) group.get(alias) + 1);
			}
		}
		List<Row> rows = new ArrayList<>();
		for (Map<String, Object> values : groups.values()) {
			rows.add(new Row(values));
		}
		return new DataSet(rows);
	}
}
