// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The host's layout: children stacked (DEFAULT) or in a row or column.
 */
public class TiCompositeLayout extends LinearLayout {
	public static enum LayoutArrangement {
		DEFAULT, VERTICAL, HORIZONTAL
	}

	private final LayoutArrangement arrangement;

	public TiCompositeLayout(Context context, LayoutArrangement arrangement) {
		super(context);
		this.arrangement = arrangement;
		// DEFAULT becomes a column here; Titanium's DEFAULT layout overlaps children and places
		// each by its position properties.
		setOrientation(arrangement == LayoutArrangement.HORIZONTAL ? HORIZONTAL : VERTICAL);
	}

	public LayoutArrangement getLayoutArrangement() {
		return arrangement;
	}

	public static class LayoutParams extends LinearLayout.LayoutParams {
		public boolean autoFillsWidth;
		public boolean autoFillsHeight;

		public LayoutParams() {
			super(WRAP_CONTENT, WRAP_CONTENT);
		}
	}
}
