/*
 * Collection check that is true for a null or empty collection.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;

public class CommonUtils {

	public static boolean isNull(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
