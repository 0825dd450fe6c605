// Stand-in for the host platform: runs "select <cols> from <table> where <col> = ?" over the stored records, through the table and column names the metadata gives.
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DB {

	private static final Pattern SQL = Pattern.compile("select\\s+(.+?)\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s*=\\s*\\?",
			Pattern.CASE_INSENSITIVE);

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		Matcher m = SQL.matcher(sql.trim());
		MainEntityType type = m.matches() ? EntityMetadataCache.getByTable(m.group(2)) : null;
		if (type == null) {
			throw new IllegalArgumentException("this data store cannot read " + sql);
		}
		List<String> columns = new ArrayList<>();
		for (String column : m.group(1).split(",")) {
			columns.add(field(type, column.trim()));
		}
		QFilter where = new QFilter(field(type, m.group(3)), "=", params[0]);
		List<Object[]> rows = new ArrayList<>();
		for (DynamicObject record : DataStore.get().query(type.getName(), where.toArray(), null)) {
			Object[] row = new Object[columns.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = QFilter.value(record, columns.get(i));
			}
			rows.add(row);
		}
		try {
			return handler.handle(resultSet(rows));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String field(MainEntityType type, String column) {
		String field = type.getColumns().get(column.toLowerCase());
		if (field == null) {
			throw new IllegalArgumentException("no column " + column + " in " + type.getTable());
		}
		return field;
	}

	/** A forward-only result set over the rows: next, getObject / getLong / getInt / getString by column index. */
	private static ResultSet resultSet(List<Object[]> rows) {
		int[] cursor = {-1};
		return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "next":
							return ++cursor[0] < rows.size();
						case "close":
							return null;
						case "getObject":
							return rows.get(cursor[0])[(Integer) args[0] - 1];
						case "getLong":
							// A null cell throws here, as in getInt, while JDBC's getLong and
							// getInt give 0 for SQL NULL.
							return ((Number) rows.get(cursor[0])[(Integer) args[0] - 1]).longValue();
						case "getInt":
							return ((Number) rows.get(cursor[0])[(Integer) args[0] - 1]).intValue();
						// A null cell gives the text "null" here, while JDBC's getString gives
						// null for SQL NULL.
						case "getString":
							return String.valueOf(rows.get(cursor[0])[(Integer) args[0] - 1]);
						// Every other method throws here, even the toString, equals and hashCode
						// that a proxy also routes through this handler, unlike a JDBC result set.
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
