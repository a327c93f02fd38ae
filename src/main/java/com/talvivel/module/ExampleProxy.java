/*
 * Sample Titanium view proxy. createView builds an ExampleView and sizes it to fill its parent in
 * both directions. ExampleView's native view is a composite layout whose arrangement comes from
 * the proxy's layout property. The message accessors and printMessage only log or return a fixed
 * string, and no message is stored.
 */
package com.talvivel.module;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.Log;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

public class ExampleProxy extends TiViewProxy
{
	// Standard Debugging variables
	private static final String TAG = "ExampleProxy";

	@Override
	public TiUIView createView(Activity activity)
	{
		TiUIView view = new ExampleView(this);
		// Setting both flags makes the view stretch to its parent's full width and height.
		view.getLayoutParams().autoFillsHeight = true;
		view.getLayoutParams().autoFillsWidth = true;
		return view;
	}

	@Override
	public void handleCreationDict(KrollDict options) {
		super.handleCreationDict(options);
		// The option is only logged and the message is not kept; other options are handled by the
		// superclass call above.
		if(options.containsKey("message")) {
			Log.d(TAG, "example created with message: " + options.get("message"));
		}
	}

	/**
	 * Bind the Titanium code to the Java code.
	 */
	public void printMessage(String message) {
		Log.d(TAG, "printing message: " + message);
	}
	public String getMessage() { return "Hello World from my module"; }
	public void setMessage(String message) {
		Log.d(TAG, "Tried setting module message to: " + message);
	}

	/**
	 * This inner class is a Titanium interface for the view to be displayed
	 */
	private class ExampleView extends TiUIView
	{
		public ExampleView(TiViewProxy proxy) {
			super(proxy);
			// Any layout value other than horizontal or vertical, or no value at all, keeps the
			// default arrangement; the comparison is case-sensitive.
			TiCompositeLayout.LayoutArrangement arrangement = TiCompositeLayout.LayoutArrangement.DEFAULT;
			if (proxy.hasProperty("layout")) {
				String layoutProperty = TiConvert.toString(proxy.getProperty("layout"));
				if (layoutProperty.equals("horizontal")) {
					arrangement = TiCompositeLayout.LayoutArrangement.HORIZONTAL;
				} else if (layoutProperty.equals("vertical")) {
					arrangement = TiCompositeLayout.LayoutArrangement.VERTICAL;
				}
			}
			setNativeView(new TiCompositeLayout(proxy.getActivity(), arrangement));
		}

		@Override
		public void processProperties(KrollDict d) {
			super.processProperties(d);
		}
	}
}
