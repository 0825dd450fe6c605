/*
 * Process-wide key-value cache held in a static concurrent map, shared by all callers.
 */
package kd.occ.ocbase.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 跨页面共享的缓存
 */
public class CacheUtil {

	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	public static void put(String key, Object value) {
		// ConcurrentHashMap rejects null values, so storing null removes the key instead.
		if (value == null) {
			CACHE.remove(key);
		} else {
			CACHE.put(key, value);
		}
	}

	public static <T> T get(String key, Class<T> type) {
		return type.cast(CACHE.get(key));
	}
}
