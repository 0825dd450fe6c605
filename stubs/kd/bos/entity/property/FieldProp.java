// Stand-in for the host platform: a field of an entity, typed by the type word its metadata gives.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class FieldProp implements IDataEntityProperty {

	private static final List<String> WORDS = Arrays.asList("text", "combo", "decimal", "integer", "long", "date",
			"boolean", "pk", "any");

	private final String name;
	/** the type word as the metadata gives it, without a default */
	private final String typeWord;
	/** the default value a new record gets ("date=today", "combo=A"), or null */
	private final String defaultText;
	/** the type word; "ref" for a reference, whose entity is refEntity */
	private final String type;
	private final String refEntity;
	/** row type of a multi-reference: fbasedataid and fbasedataid_id */
	private final DynamicObjectType multiType;
	private IDataEntityType parent;

	public FieldProp(String name, String typeWord) {
		this.name = name;
		String[] parts = typeWord.split("=", 2);
		this.typeWord = parts[0];
		this.defaultText = parts.length > 1 ? parts[1] : null;
		boolean multi = this.typeWord.endsWith("[]");
		String word = multi ? this.typeWord.substring(0, this.typeWord.length() - 2) : this.typeWord;
		word = "creator".equals(word) ? "bos_user" : "createtime".equals(word) ? "date" : word;
		this.refEntity = WORDS.contains(word) ? null : word;
		this.type = refEntity == null ? word : "ref";
		if (multi) {
			multiType = new DynamicObjectType(name);
			multiType.addField(new FieldProp("fbasedataid", refEntity));
			multiType.addField(new FieldProp("fbasedataid_id", "long"));
		} else {
			multiType = null;
		}
	}

	public static FieldProp create(String name, String typeWord) {
		return typeWord.startsWith("combo") ? new ComboProp(name, typeWord) : new FieldProp(name, typeWord);
	}

	@Override
	public String getName() {
		return name;
	}

	/** the type word, with "ref" for references and "ref[]" for multi-references */
	public String getType() {
		return multiType != null ? "ref[]" : type;
	}

	public String getTypeWord() {
		return typeWord;
	}

	public String getRefEntity() {
		return refEntity;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	/** The value a new object holds: the current user or time for creator / createtime, its default, else empty. */
	public Object newValue() {
		if ("creator".equals(typeWord)) {
			return convert(RequestContext.get().getCurrUserId());
		}
		if ("createtime".equals(typeWord)) {
			return new Date();
		}
		return defaultText != null ? convert(defaultText) : emptyValue();
	}

	/** Zero for numbers, "" for texts, an empty collection for lists, else null. */
	public Object emptyValue() {
		if (multiType != null) {
			return new DynamicObjectCollection(multiType);
		}
		switch (type) {
			case "decimal":
				return BigDecimal.ZERO;
			case "integer":
				return 0;
			case "long":
				return 0L;
			case "boolean":
				return Boolean.FALSE;
			case "text":
			case "combo":
				return "";
			default:
				return null;
		}
	}

	/** Turns what a caller sets (a pk, a text from the console, a number) into the value this field holds. */
	public Object convert(Object v) {
		if (multiType != null) {
			return toCollection(v);
		}
		if (v == null || "".equals(v) && !"text".equals(type) && !"combo".equals(type)) {
			return emptyValue();
		}
		switch (type) {
			case "text":
			case "combo":
				return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
			case "decimal":
				return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
			case "integer":
				return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
			case "long":
				return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id")
						: v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
			case "boolean":
				return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
			case "date":
				return toDate(v);
			case "pk":
				return DataStore.pk(v);
			case "ref":
				return v instanceof DynamicObject ? v : DataStore.get().find(refEntity, v);
			default:
				return v;
		}
	}

	private DynamicObjectCollection toCollection(Object v) {
		DynamicObjectCollection rows = new DynamicObjectCollection(multiType);
		Collection<?> items = v instanceof Collection ? (Collection<?>) v
				: v instanceof Object[] ? Arrays.asList((Object[]) v) : v == null ? List.of() : List.of(v);
		for (Object item : items) {
			Object ref = item instanceof DynamicObject
					&& ((DynamicObject) item).getDataEntityType().getField("fbasedataid") != null
							? ((DynamicObject) item).get("fbasedataid") : item;
			DynamicObject target = (DynamicObject) multiType.getField("fbasedataid").convert(ref);
			if (target != null) {
				DynamicObject row = rows.addNew();
				row.set("fbasedataid", target);
				row.set("fbasedataid_id", target.getPkValue());
			}
		}
		return rows;
	}

	/** Dates are given as yyyy-MM-dd [HH:mm:ss], or as today, today+n, today-n. */
	public static Date toDate(Object v) {
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String text = v.toString().trim();
		if (text.startsWith("today")) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			if (text.length() > 5) {
				c.add(Calendar.DATE, Integer.parseInt(text.substring(5).replace("+", "")));
			}
			return c.getTime();
		}
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + text);
		}
	}
}
