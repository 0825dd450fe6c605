/*
 * Null-tolerant readers for DynamicObject fields. Each returns a default (0, empty string, false
 * or null) instead of throwing when the object is missing. The basedata-field pk reader builds on
 * the plain pk reader.
 */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject 空安全取值
 */
public class DynamicObjectUtils {

	/**
	 * 主键，对象为空时为 0
	 */
	public static long getPkValue(DynamicObject obj) {
		Object pk = obj == null ? null : obj.getPkValue();
		// A pk that is not a Number, such as a string key, also gives 0, not only a missing
		// object.
		return pk instanceof Number ? ((Number) pk).longValue() : 0L;
	}

	/**
	 * 基础资料字段的主键，为空时为 0
	 */
	public static long getPkValue(DynamicObject obj, String key) {
		// A missing object and an empty reference field both reach the method above as null and
		// give 0.
		return getPkValue(obj == null ? null : obj.getDynamicObject(key));
	}

	/**
	 * 字段值；基础资料字段取其主键，对象为空时为 null
	 */
	public static Object getPkId(DynamicObject obj, String key) {
		Object value = obj == null ? null : obj.get(key);
		// A reference field yields the referenced record's pk; a plain field returns its value
		// unchanged.
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	/**
	 * 文本值，对象或值为空时为 ""
	 */
	public static String getString(DynamicObject obj, String key) {
		String value = obj == null ? null : obj.getString(key);
		return value == null ? "" : value;
	}

	public static boolean getBoolean(DynamicObject obj, String key) {
		return obj != null && obj.getBoolean(key);
	}

	public static long getLong(DynamicObject obj, String key) {
		return obj == null ? 0L : obj.getLong(key);
	}

	public static List<DynamicObject> convertDynamicObjList(DynamicObject[] objs) {
		// Arrays.asList returns a fixed-size list backed by the array: add or remove throws, and
		// writes to elements show through to the array.
		return Arrays.asList(objs);
	}
}
