/*
 * Collection check that is true only for a non-null collection with at least one element.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;

public class CollectionUtil {

	public static boolean isNotNull(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
