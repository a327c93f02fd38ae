// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium.util;

import android.content.Intent;

public interface TiActivitySupport {
	void launchActivityForResult(Intent intent, int code, TiActivityResultHandler resultHandler);
}
