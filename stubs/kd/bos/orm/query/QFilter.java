// Stand-in for the host platform: a query condition, evaluated on stored records.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	/** the conditions added with and / or, in order: {"AND" or "OR", QFilter} */
	private final List<Object[]> nests = new ArrayList<>();
	/** for a join: the entity and field that property must match, and the filter on that entity */
	private String joinPath;
	private QFilter joinFilter;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	/** Records whose property is the joinPath field (entity.field) of a record of that entity passing the filter. */
	public static QFilter join(String property, String joinPath, QFilter filter) {
		QFilter join = new QFilter(property, "in", null);
		join.joinPath = joinPath;
		join.joinFilter = filter;
		return join;
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] {"AND", filter});
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] {"OR", filter});
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** True when the record passes every filter; null filters are skipped. */
	public static boolean test(QFilter[] filters, DynamicObject record) {
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null && !filter.test(record)) {
				return false;
			}
		}
		return true;
	}

	/** AND binds tighter than OR, as in SQL; each added filter counts as one bracketed term. */
	public boolean test(DynamicObject record) {
		boolean any = false;
		boolean term = testSelf(record);
		for (Object[] nest : nests) {
			boolean next = ((QFilter) nest[1]).test(record);
			if ("AND".equals(nest[0])) {
				term = term && next;
			} else {
				any = any || term;
				term = next;
			}
		}
		return any || term;
	}

	private boolean testSelf(DynamicObject record) {
		Object left = value(record, property);
		Object right = value;
		if (joinPath != null) {
			String[] path = joinPath.split("\\.", 2);
			List<Object> keys = new ArrayList<>();
			for (DynamicObject joined : DataStore.get().all(path[0])) {
				if (joinFilter.test(joined)) {
					keys.add(value(joined, path[1]));
				}
			}
			right = keys;
		}
		switch (cp) {
			case "is null":
				return left == null || "".equals(left);
			case "is not null":
				return left != null && !"".equals(left);
			case "in":
				return left != null && contains(right, left);
			case "not in":
				return left == null || !contains(right, left);
			case "!=":
			case "<>":
				return left == null || right == null || compare(left, right) != 0;
			default:
				break;
		}
		if (left == null || right == null) {
			return false;
		}
		switch (cp) {
			case "=":
				return compare(left, right) == 0;
			case ">":
				return compare(left, right) > 0;
			case ">=":
				return compare(left, right) >= 0;
			case "<":
				return compare(left, right) < 0;
			case "<=":
				return compare(left, right) <= 0;
			case "like":
				// Only % becomes a wildcard here, and every other character, _ included, must
				// match itself; in SQL LIKE, to which the platform's filters go, _ matches any one
				// character.
				String regex = Arrays.stream(right.toString().split("%", -1)).map(Pattern::quote)
						.reduce((a, b) -> a + ".*" + b).orElse("");
				return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(left.toString()).matches();
			default:
				throw new IllegalArgumentException("unknown compare " + cp);
		}
	}

	/** The value at a dotted path of a record (a reference gives its pk, an empty one 0); a number literal stands for itself. */
	public static Object value(DynamicObject record, String path) {
		if (path.matches("\\d+")) {
			return new BigDecimal(path);
		}
		String entity = record.getDataEntityType().getName() + ".";
		String name = path.startsWith(entity) ? path.substring(entity.length()) : path;
		Object v = record.get(name);
		FieldProp field = record.getDataEntityType().getField(name);
		if (v == null && field != null && "ref".equals(field.getType())) {
			return 0L;
		}
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	private static boolean contains(Object items, Object left) {
		Collection<?> list = items instanceof Collection ? (Collection<?>) items
				: items instanceof Object[] ? Arrays.asList((Object[]) items) : Arrays.asList(items);
		for (Object item : list) {
			if (item != null && compare(left, item) == 0) {
				return true;
			}
		}
		return false;
	}

	private static Object normal(Object v) {
		if (v instanceof DynamicObject) {
			return DataStore.pk(v);
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		}
		return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
	}

	private static int compare(Object a, Object b) {
		a = normal(a);
		b = normal(b);
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof BigDecimal || b instanceof BigDecimal) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
			} catch (NumberFormatException e) {
				// a text compared with a number: compared as texts below
			}
		}
		return a.toString().compareTo(b.toString());
	}

	private static String text(Object v) {
		if (v instanceof Collection || v instanceof Object[]) {
			StringJoiner joiner = new StringJoiner(", ", "(", ")");
			for (Object item : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) {
				joiner.add(text(item));
			}
			return joiner.toString();
		}
		if (v instanceof Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) + "'";
		}
		return v instanceof String ? "'" + v + "'" : String.valueOf(normal(v));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
		if (joinPath != null) {
			sb.append(" (select ").append(joinPath).append(" where ").append(joinFilter).append(')');
		} else if (!cp.startsWith("is ")) {
			sb.append(' ').append(text(value));
		}
		for (Object[] nest : nests) {
			sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
		}
		return sb.toString();
	}
}
