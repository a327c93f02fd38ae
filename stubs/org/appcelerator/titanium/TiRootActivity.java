// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

/**
 * The app's root activity: launches activities for modules and hands their results back.
 */
public class TiRootActivity extends Activity implements TiActivitySupport {
	private final SparseArray<TiActivityResultHandler> resultHandlers = new SparseArray<TiActivityResultHandler>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Titanium's root activity also starts the JavaScript runtime and runs the app's script;
		// this stub only verifies custom modules.
		super.onCreate(savedInstanceState);
		((TiApplication) getApplication()).verifyCustomModules(this);
	}

	@Override
	public void launchActivityForResult(Intent intent, int code, TiActivityResultHandler resultHandler) {
		resultHandlers.put(code, resultHandler);
		try {
			startActivityForResult(intent, code);
		} catch (Exception e) {
			resultHandlers.remove(code);
			resultHandler.onError(this, code, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TiActivityResultHandler resultHandler = resultHandlers.get(requestCode);
		if (resultHandler != null) {
			resultHandlers.remove(requestCode);
			resultHandler.onResult(this, requestCode, resultCode, data);
		}
	}
}
