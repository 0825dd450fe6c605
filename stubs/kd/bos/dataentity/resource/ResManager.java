// Stand-in for the host platform: texts by resource key; this stand-in has one language, so a text is its given default.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceKey, String project, Object... args) {
		return text;
	}

	/** The text with its %1$s, %2$s ... filled from args. */
	public static String loadResFormat(String text, String resourceKey, String project, Object... args) {
		return String.format(text, args);
	}
}
