// Stand-in for the host platform: a list of images on a phone; uploads and removals reach its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class ImageList extends Control {

	private final List<UploadListener> listeners = new ArrayList<>();

	public ImageList(String key, FormView view) {
		super(key, view);
	}

	public void addUploadListener(UploadListener listener) {
		listeners.add(listener);
	}

	public void upload(Object... urls) {
		for (UploadListener listener : new ArrayList<>(listeners)) {
			listener.upload(new UploadEvent(this, urls, null));
			listener.afterUpload(new UploadEvent(this, urls, null));
		}
	}

	public void remove(Object... indexes) {
		for (UploadListener listener : new ArrayList<>(listeners)) {
			listener.remove(new UploadEvent(this, null, indexes));
		}
	}
}
