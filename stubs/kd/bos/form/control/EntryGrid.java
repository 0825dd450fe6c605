// Stand-in for the host platform: the grid of an entry, with its selected rows and the editors of its fields.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {

	private int[] selectRows = new int[0];

	public EntryGrid(String key, FormView view) {
		super(key, view);
	}

	public int[] getSelectRows() {
		return selectRows;
	}

	/** A person selects these rows; the first becomes the entry's current row. */
	public void selectRows(int... rows) {
		for (int row : rows) {
			if (row < 0 || row >= view.getModel().getEntryRowCount(key)) {
				throw new IllegalArgumentException(key + " has no row " + (row + 1));
			}
		}
		selectRows = rows;
		if (rows.length > 0) {
			view.getModel().setEntryCurrentRowIndex(key, rows[0]);
		}
	}

	public List<FieldEdit> getFieldEdits() {
		List<FieldEdit> edits = new ArrayList<>();
		EntryProp entry = (EntryProp) view.getModel().getDataEntityType().getField(key);
		for (FieldProp field : entry.getItemType().getFields()) {
			if (view.getControl(field.getName()) instanceof FieldEdit) {
				edits.add(view.getControl(field.getName()));
			}
		}
		return edits;
	}
}
