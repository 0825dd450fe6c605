/*
 * Builds single-condition equality filters, wrapped as arrays ready for query methods, defaulting
 * to the id field for pk lookups.
 */
package kd.occ.ocbase.common.util.memutil;

import kd.bos.orm.query.QFilter;

public class OCMEMFilterUtil {

	/**
	 * 主键过滤
	 */
	public static QFilter[] getPKQFilter(Object pk) {
		return getQFilter("id", pk);
	}

	/**
	 * 字段等值过滤
	 */
	public static QFilter[] getQFilter(String key, Object value) {
		return new QFilter(key, "=", value).toArray();
	}
}
