// Stand-in for the host platform: text helpers.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
