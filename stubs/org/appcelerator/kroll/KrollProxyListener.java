// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll;

/**
 * Hears a proxy's properties: all of them at creation, then each change.
 */
public interface KrollProxyListener {
	void processProperties(KrollDict properties);

	void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy);
}
