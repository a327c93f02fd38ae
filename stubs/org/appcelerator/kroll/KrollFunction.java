// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll;

import java.util.HashMap;

/**
 * A script function handed to native code; scripts (and here tests) implement it.
 */
public interface KrollFunction {
	Object call(KrollObject krollObject, HashMap args);

	void callAsync(KrollObject krollObject, HashMap args);
}
