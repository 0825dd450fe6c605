// Stand-in for the host platform's database: the records of every entity, in memory.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class DataStore {

	private static final DataStore INSTANCE = new DataStore();

	private final Map<String, Map<Object, DynamicObject>> records = new LinkedHashMap<>();
	/** generated ids start above the ids a data file is expected to use */
	private long lastId = 1000000L;

	private DataStore() {
		loadPresets();
	}

	public static DataStore get() {
		return INSTANCE;
	}

	/** A primary key in its one form: numbers as Long, other texts as they are. */
	public static Object pk(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value instanceof String && ((String) value).matches("-?\\d+") ? Long.valueOf((String) value) : value;
	}

	public synchronized long nextId() {
		return ++lastId;
	}

	public synchronized void clear() {
		records.clear();
		loadPresets();
	}

	/** The module's own records that ship with it (data/preset.json on the class path); a data file may replace them. */
	private void loadPresets() {
		try (InputStream in = DataStore.class.getResourceAsStream("/data/preset.json")) {
			if (in != null) {
				load(JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The stored records of an entity; an entity whose records are another's entry rows gets them fresh. */
	public List<DynamicObject> all(String entity) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		if (type == null || type.getRowsOf() == null) {
			return new ArrayList<>(records.getOrDefault(type == null ? entity : type.getName(), Map.of()).values());
		}
		String[] source = type.getRowsOf().split("\\.");
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject owner : all(source[0])) {
			for (DynamicObject row : owner.getDynamicObjectCollection(source[1])) {
				DynamicObject view = new DynamicObject(type);
				for (FieldProp prop : row.getDataEntityType().getFields()) {
					view.set(prop.getName(), row.get(prop.getName()));
				}
				view.set(ownerField(type, source[0]), owner);
				rows.add(view);
			}
		}
		return rows;
	}

	private static String ownerField(MainEntityType type, String owner) {
		for (FieldProp prop : type.getFields()) {
			if (owner.equals(prop.getRefEntity())) {
				return prop.getName();
			}
		}
		throw new IllegalStateException("no reference to " + owner + " in " + type.getName());
	}

	/** The stored record itself (not a copy), or null; of an entity made of entry rows, a fresh view of the row. */
	public DynamicObject find(String entity, Object pk) {
		Object key = pk(pk);
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		if (type != null && type.getRowsOf() == null) {
			return records.getOrDefault(type.getName(), Map.of()).get(key);
		}
		for (DynamicObject record : all(entity)) {
			if (key != null && key.equals(record.getPkValue())) {
				return record;
			}
		}
		return null;
	}

	/** Copies of the records that pass every filter, sorted by "field [asc|desc], ...". */
	public List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject record : all(entity)) {
			if (QFilter.test(filters, record)) {
				result.add(record.copy());
			}
		}
		if (orderBy != null && !orderBy.isBlank()) {
			result.sort(comparator(orderBy));
		}
		return result;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Comparator<DynamicObject> comparator(String orderBy) {
		Comparator<DynamicObject> all = null;
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			Comparator<DynamicObject> one = Comparator.comparing(o -> (Comparable) QFilter.value(o, words[0]),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
				one = one.reversed();
			}
			all = all == null ? one : all.thenComparing(one);
		}
		return all;
	}

	/** Stores the record: its values replace those stored under its pk; entry rows get ids and seq. */
	public synchronized void save(DynamicObject record) {
		MainEntityType type = (MainEntityType) record.getDataEntityType();
		numberRows(record);
		if (type.getRowsOf() != null) {
			String[] source = type.getRowsOf().split("\\.");
			for (DynamicObject owner : records.getOrDefault(source[0], Map.of()).values()) {
				for (DynamicObject row : owner.getDynamicObjectCollection(source[1])) {
					if (row.getPkValue().equals(record.getPkValue())) {
						for (FieldProp prop : row.getDataEntityType().getFields()) {
							row.set(prop.getName(), record.get(prop.getName()));
						}
					}
				}
			}
			return;
		}
		Map<Object, DynamicObject> stored = records.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>());
		DynamicObject old = stored.get(record.getPkValue());
		if (old != null) {
			old.copyFrom(record);
		} else {
			stored.put(record.getPkValue(), record.copy());
		}
	}

	/** Gives the record and its entry rows ids where they have none, and the rows their seq from 1. */
	private void numberRows(DynamicObject record) {
		if (record.getPkValue() == null || Long.valueOf(0).equals(record.getPkValue())) {
			record.set("id", nextId());
		}
		for (FieldProp prop : record.getDataEntityType().getFields()) {
			if (prop instanceof EntryProp) {
				int seq = 0;
				for (DynamicObject row : record.getDynamicObjectCollection(prop.getName())) {
					row.set("seq", ++seq);
					numberRows(row);
				}
			}
		}
	}

	/** Loads a data file: {"entity": [{"id": 1, "field": value, "entry": [{...}]}]}; references by pk. */
	public void load(Path file) throws IOException {
		load(JSONObject.fromObject(Files.readString(file, StandardCharsets.UTF_8)));
	}

	public void load(JSONObject data) {
		List<DynamicObject> created = new ArrayList<>();
		List<JSONObject> sources = new ArrayList<>();
		for (Object entity : data.keySet()) {
			MainEntityType type = EntityMetadataCache.getDataEntityType((String) entity);
			if (type == null) {
				throw new IllegalArgumentException("no metadata for " + entity);
			}
			for (Object item : data.getJSONArray((String) entity)) {
				JSONObject json = (JSONObject) item;
				DynamicObject record = new DynamicObject(type);
				record.set("id", json.has("id") ? json.get("id") : nextId());
				save(record);
				created.add(record);
				sources.add(json);
			}
		}
		for (int i = 0; i < created.size(); i++) {
			DynamicObject record = find(created.get(i).getDataEntityType().getName(), created.get(i).getPkValue());
			fill(record, sources.get(i));
			numberRows(record);
		}
	}

	private void fill(DynamicObject record, JSONObject json) {
		for (Object key : json.keySet()) {
			Object value = json.get(key);
			FieldProp prop = record.getDataEntityType().getField((String) key);
			if (prop instanceof EntryProp) {
				DynamicObjectCollection rows = record.getDynamicObjectCollection((String) key);
				for (Object row : (JSONArray) value) {
					fill(rows.addNew(), (JSONObject) row);
				}
			} else {
				record.set((String) key, value instanceof JSONArray ? Arrays.asList(((JSONArray) value).toArray())
						: value instanceof JSONNull ? null : value);
			}
		}
	}
}
