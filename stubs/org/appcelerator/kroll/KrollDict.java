// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll;

import java.util.HashMap;
import java.util.Map;

/**
 * Property map passed between scripts and native code.
 */
public class KrollDict extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public static final KrollDict EMPTY = new KrollDict();

	public KrollDict() {
	}

	public KrollDict(Map<? extends Object, ? extends Object> map) {
		for (Map.Entry<? extends Object, ? extends Object> entry : map.entrySet()) {
			put(String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	public boolean containsKeyAndNotNull(String key) {
		return get(key) != null;
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Scripts hand arrays in as Object[]; each element becomes its string.
	 */
	public String[] getStringArray(String key) {
		Object value = get(key);
		if (!(value instanceof Object[])) {
			return null;
		}
		Object[] items = (Object[]) value;
		String[] strings = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			strings[i] = items[i] == null ? null : items[i].toString();
		}
		return strings;
	}
}
