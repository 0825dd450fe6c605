// Stand-in for the host platform: rows of a query that can be grouped and counted.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.FieldProp;

/**
 * Holds query rows in a list, so iteration repeats, unlike the platform's DataSet, which reads
 * through only once.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

	private final List<Row> rows;

	public DataSet(List<Row> rows) {
		this.rows = rows;
	}

	public DataSet(DynamicObjectCollection records) {
		this(new ArrayList<>());
		for (DynamicObject record : records) {
			Map<String, Object> values = new LinkedHashMap<>();
			for (FieldProp field : records.getItemType().getFields()) {
				values.put(field.getName(), record.get(field.getName()));
			}
			rows.add(new Row(values));
		}
	}

	List<Row> rows() {
		return rows;
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(this, fields);
	}

	@Override
	public void close() {
		// nothing to release
	}
}
