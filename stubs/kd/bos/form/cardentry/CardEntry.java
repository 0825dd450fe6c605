// Stand-in for the host platform: an entry shown as cards on a phone; a tap on a card selects its row and reaches the row click listeners.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.form.FormView;

public class CardEntry extends EntryGrid {

	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

	public CardEntry(String key, FormView view) {
		super(key, view);
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public void rowClick(int row) {
		selectRows(row);
		for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
			listener.entryRowClick(new RowClickEvent(this));
		}
	}
}
