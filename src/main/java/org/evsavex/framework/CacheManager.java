package org.evsavex.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps fetched rows in memory, keyed by record and key values, for records with caching on.
 */
public class CacheManager {
	private static final CacheManager instance = new CacheManager();

	private final Map<String, Object> cache = new HashMap<String, Object>();

	public static CacheManager getInstance() {
		return instance;
	}

	public synchronized Object get(String key) {
		return cache.get(key);
	}

	public synchronized void put(String key, Object value) {
		cache.put(key, value);
	}
}
