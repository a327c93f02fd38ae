// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium.view;

import android.view.View;
import android.view.ViewGroup;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollProxyListener;
import org.appcelerator.titanium.proxy.TiViewProxy;

/**
 * The native side of a view proxy; it hears its proxy's properties and fires events through it.
 */
public abstract class TiUIView implements KrollProxyListener {
	private final TiViewProxy proxy;
	private final TiCompositeLayout.LayoutParams layoutParams = new TiCompositeLayout.LayoutParams();
	private View nativeView;

	public TiUIView(TiViewProxy proxy) {
		this.proxy = proxy;
		proxy.setModelListener(this);
	}

	public TiViewProxy getProxy() {
		return proxy;
	}

	public View getNativeView() {
		return nativeView;
	}

	protected void setNativeView(View view) {
		this.nativeView = view;
		view.setLayoutParams(layoutParams);
		registerForTouch();
	}

	public TiCompositeLayout.LayoutParams getLayoutParams() {
		return layoutParams;
	}

	public void add(TiUIView child) {
		((ViewGroup) nativeView).addView(child.getNativeView());
	}

	/**
	 * Empty in this stub; Titanium's registers listeners that fire touch and click events through
	 * the proxy.
	 */
	public void registerForTouch() {
	}

	/**
	 * Empty in this stub; Titanium's applies shared view properties such as backgroundColor,
	 * opacity and visible.
	 */
	public void processProperties(KrollDict d) {
	}

	public void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy) {
	}

	public boolean fireEvent(String eventName, KrollDict data) {
		return proxy.fireEvent(eventName, data);
	}
}
