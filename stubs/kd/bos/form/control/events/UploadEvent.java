// Stand-in for the host platform: images uploaded to or removed from an image list.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object[] urls;
	private final Object[] indexes;

	public UploadEvent(Object source, Object[] urls, Object[] indexes) {
		super(source);
		this.urls = urls;
		this.indexes = indexes;
	}

	public Object[] getUrls() {
		return urls;
	}

	public Object[] getIndexes() {
		return indexes;
	}
}
