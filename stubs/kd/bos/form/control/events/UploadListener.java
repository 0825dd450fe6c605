// Stand-in for the host platform: listens to an image list's uploads and removals.
package kd.bos.form.control.events;

public interface UploadListener {

	default void upload(UploadEvent evt) {
	}

	default void afterUpload(UploadEvent evt) {
	}

	default void remove(UploadEvent evt) {
	}
}
