// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium;

import android.util.TypedValue;
import android.view.View;

/**
 * A size from a script: a number with an optional px or dp unit; a plain number is pixels.
 */
public class TiDimension {
	public static final int TYPE_WIDTH = 1;

	private final double value;
	private final int unit;

	/**
	 * Ignores valueType and parses only px, dp and dip; Titanium also reads units such as %, sp,
	 * mm and in.
	 */
	public TiDimension(String text, int valueType) {
		String s = text.trim();
		if (s.endsWith("dp") || s.endsWith("dip")) {
			unit = TypedValue.COMPLEX_UNIT_DIP;
			s = s.substring(0, s.length() - (s.endsWith("dp") ? 2 : 3));
		} else {
			unit = TypedValue.COMPLEX_UNIT_PX;
			s = s.endsWith("px") ? s.substring(0, s.length() - 2) : s;
		}
		value = Double.parseDouble(s.trim());
	}

	public int getAsPixels(View parent) {
		return Math.round(TypedValue.applyDimension(unit, (float) value, parent.getResources().getDisplayMetrics()));
	}
}
