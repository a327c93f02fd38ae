// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium.util;

import org.appcelerator.titanium.TiDimension;

/**
 * Converts script values to Java ones.
 */
public class TiConvert {
	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	public static boolean toBoolean(Object value) {
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(toString(value));
	}

	public static String[] toStringArray(Object[] values) {
		if (values == null) {
			return null;
		}
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = toString(values[i]);
		}
		return strings;
	}

	public static TiDimension toTiDimension(Object value, int valueType) {
		return value == null ? null : new TiDimension(value.toString(), valueType);
	}
}
