/* Stand-in for the load-test host's task API (the host is not available here). */
package com.brinoro.task.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered key/value pairs.
 */
public class KeyValueVector {

	private final List<Object> keys = new ArrayList<Object>();
	private final List<Object> values = new ArrayList<Object>();

	public void addKeyValue(Object key, Object value) {
		keys.add(key);
		values.add(value);
	}

	public int size() {
		return keys.size();
	}

	public Object keyAt(int index) {
		return keys.get(index);
	}

	public Object valueAt(int index) {
		return values.get(index);
	}
}
