// Stand-in for the host platform's client: reads commands, one a line, from a file or standard input, and prints what a person would see.
package kd.bos.console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.MobLocation;
import kd.bos.context.RequestContext;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ImageList;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class Console {

	private FormView current;

	public static void main(String[] args) throws Exception {
		Reader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
				: new InputStreamReader(System.in, StandardCharsets.UTF_8);
		Console console = new Console();
		try (BufferedReader lines = new BufferedReader(in)) {
			for (String line = lines.readLine(); line != null; line = lines.readLine()) {
				if (!line.isBlank() && !line.trim().startsWith("#")) {
					System.out.println("> " + line.trim());
					console.run(line.trim());
				}
			}
		}
	}

	/** Runs one command and prints what it showed; rows count from 1. */
	public void run(String line) {
		int logged = FormView.log().size();
		FormView before = current;
		try {
			command(tokens(line));
		} catch (RuntimeException e) {
			System.out.println("error: " + (e.getMessage() == null ? e : e.getMessage()));
		}
		List<String> log = FormView.log();
		for (String entry : log.subList(logged, log.size())) {
			System.out.println(entry);
		}
		if (current != null && current == before && current.isClosed()) {
			current = current.getParent();
		}
	}

	private void command(List<String> t) throws RuntimeException {
		String name = t.get(0);
		switch (name) {
			case "user":
				RequestContext.get().setUserId(Long.parseLong(t.get(1)));
				return;
			case "load":
				try {
					DataStore.get().load(Path.of(t.get(1)));
				} catch (java.io.IOException e) {
					throw new IllegalArgumentException("cannot read " + t.get(1));
				}
				return;
			case "open":
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId(t.get(1));
				if (t.size() > 2 && !"view".equals(t.get(2))) {
					parameter.setPkId(DataStore.pk(t.get(2)));
				}
				if ("view".equals(t.get(t.size() - 1))) {
					parameter.setStatus(OperationStatus.VIEW);
				}
				follow(FormView.open(parameter, null, null));
				return;
			default:
				break;
		}
		if (current == null) {
			throw new IllegalStateException("no form is open");
		}
		if ("back".equals(name)) {
			current = current.getParent();
			System.out.println("back to " + (current == null ? "nothing" : current.getMetadata().getFormId()));
			return;
		}
		FormView view = current;
		int newest = FormView.opened();
		switch (name) {
			case "set":
				int setRow = row(t, 3);
				String entry = view.getModel().entryOf(t.get(1));
				if (entry != null && setRow >= 0) {
					view.getModel().setEntryCurrentRowIndex(entry, setRow);
				}
				view.getModel().setValue(t.get(1), "null".equals(t.get(2)) ? null : t.get(2), setRow);
				break;
			case "addrow":
				view.getModel().createNewEntryRow(t.get(1));
				break;
			case "select":
				int[] rows = new int[t.size() - 2];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = row(t, i + 2);
				}
				((EntryGrid) view.getControl(t.get(1))).selectRows(rows);
				break;
			case "rowclick":
				((CardEntry) view.getControl(t.get(1))).rowClick(row(t, 2));
				break;
			case "click":
				control(view, t.get(1)).click();
				break;
			case "item":
				view.itemClick(t.get(1));
				break;
			case "op":
				view.invokeOperation(t.get(1));
				break;
			case "copy":
				view.copy();
				break;
			case "f7":
				view.f7(t.get(1), row(t, 2));
				break;
			case "close":
				current = view.closeWith(t.get(1), t.size() > 2 ? value(t.get(2)) : null);
				break;
			case "search":
				((MobileSearch) control(view, t.get(1))).search(t.size() > 2 ? t.get(2) : "");
				break;
			case "viewstate":
				view.setViewState(t.get(1), plain(JSONObject.fromObject(t.get(2))));
				break;
			case "locate":
				view.locateAnswer(t.size() < 5 ? null : new MobLocation(t.get(1), t.get(2), t.get(3), t.get(4)));
				break;
			case "event":
				view.customEvent(t.get(1), t.size() > 2 ? t.get(2) : "");
				break;
			case "upload":
				((ImageList) control(view, t.get(1))).upload(t.get(2));
				break;
			case "remove":
				((ImageList) control(view, t.get(1))).remove(row(t, 2));
				break;
			case "show":
				System.out.print(view.show());
				break;
			case "print":
				System.out.println(t.get(1) + " = " + FormView.text(view.getModel().getValue(t.get(1), row(t, 2))));
				break;
			default:
				throw new IllegalArgumentException("unknown command " + name);
		}
		follow(FormView.opened() != newest ? FormView.newest() : null);
	}

	/** A view the command opened becomes the one the next commands work on. */
	private void follow(FormView opened) {
		if (opened != null && !opened.isClosed()) {
			current = opened;
		}
	}

	private static Control control(FormView view, String key) {
		Control control = view.getControl(key);
		if (control == null) {
			throw new IllegalArgumentException("no control " + key);
		}
		return control;
	}

	/** The 1-based row at this position as an index from 0; -1 when not given. */
	private static int row(List<String> t, int position) {
		return t.size() > position ? Integer.parseInt(t.get(position)) - 1 : -1;
	}

	/** Return data: a JSON object as a map, a whole number as a Long, else the text. */
	private static Object value(String text) {
		if (text.startsWith("{")) {
			return new HashMap<>(plain(JSONObject.fromObject(text)));
		}
		return text.matches("-?\\d+") ? Long.valueOf(text) : text;
	}

	/** JSON as plain maps and lists. */
	private static LinkedHashMap<String, Object> plain(JSONObject json) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		for (Object key : json.keySet()) {
			map.put((String) key, plainValue(json.get(key)));
		}
		return map;
	}

	private static Object plainValue(Object v) {
		if (v instanceof JSONObject) {
			return plain((JSONObject) v);
		}
		if (v instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (Object item : (JSONArray) v) {
				list.add(plainValue(item));
			}
			return list;
		}
		return v;
	}

	/** Words split at spaces; "double quotes" keep spaces in one word; JSON from { to the line's end is one word. */
	private static List<String> tokens(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '{' && word.length() == 0 && !quoted) {
				word.append(line.substring(i));
				break;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ' ' && !quoted) {
				if (word.length() > 0) {
					words.add(word.toString());
					word.setLength(0);
				}
			} else {
				word.append(c);
			}
		}
		if (word.length() > 0) {
			words.add(word.toString());
		}
		return words;
	}
}
