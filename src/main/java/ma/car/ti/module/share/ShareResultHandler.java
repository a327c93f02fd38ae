/*
 * Turns the outcome of a share launch into a result map and passes it to the ShareProxy's script
 * functions. Each outcome first calls either the success or the error function, then the general
 * callback, with the same map instance. Functions left unset are skipped, so a script may supply
 * any subset of them.
 */
package ma.car.ti.module.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.text.MessageFormat;
import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.util.TiActivityResultHandler;

public class ShareResultHandler implements TiActivityResultHandler {
	
	private static final String TAG = "ShareResultHandler";
	
	/**
	 * Proxy whose functions receive the results; its Kroll object is also the receiver of each
	 * call.
	 */
	private final ShareProxy proxy;
	
	public ShareResultHandler(ShareProxy proxy)
	{
		this.proxy = proxy;
	}
	
	@Override
	public void onError(Activity activity, int requestCode, Exception exception) {
		// requestCode is only logged here; it is never checked.
		String format = "On Error: requestCode({0}), exception({1})...";
		String debug = MessageFormat.format(format, requestCode, exception);
		Log.d(TAG, debug, Log.DEBUG_MODE);
		
		HashMap message = new HashMap();
		// Error maps built here carry the exception text, while maps from onResult have no message
		// entry.
		message.put(CarmaNativeShareModule.KEY_MESSAGE, exception.getMessage());
		message.put(CarmaNativeShareModule.KEY_STATE, CarmaNativeShareModule.STATE_ERROR);
		// A missing target activity gives code 404; any other exception gives 701.
		if (exception instanceof ActivityNotFoundException){
			message.put(CarmaNativeShareModule.KEY_CODE, CarmaNativeShareModule.ERROR_NOT_FOUND);
		}else{
			message.put(CarmaNativeShareModule.KEY_CODE, CarmaNativeShareModule.ERROR_UNKNOWN);
		}
		
		this.callAsyn(this.proxy.getError(), message);
		this.callAsyn(this.proxy.getCallback(), message);
	}

	@Override
	public void onResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		String format = "On Result: requestCode({0}), resultCode({1}), intent({2})...";
		String debug = MessageFormat.format(format, requestCode, resultCode, intent);
		Log.d(TAG, debug, Log.DEBUG_MODE);
		
		HashMap message = new HashMap();
		// Example: RESULT_CANCELED gives state ERROR and code 601, sent to error and then to
		// callback. RESULT_OK gives SUCCESS and 200 for success, and any other code gives ERROR
		// and 701.
		switch (resultCode) {
		case Activity.RESULT_OK:
			message.put(CarmaNativeShareModule.KEY_STATE, CarmaNativeShareModule.STATE_SUCCESS);
			message.put(CarmaNativeShareModule.KEY_CODE, CarmaNativeShareModule.SUCCESS);
			this.callAsyn(this.proxy.getSuccess(), message);
			break;
		case Activity.RESULT_CANCELED:
			message.put(CarmaNativeShareModule.KEY_STATE, CarmaNativeShareModule.STATE_ERROR);
			message.put(CarmaNativeShareModule.KEY_CODE, CarmaNativeShareModule.ERROR_CANCELLED);
			this.callAsyn(this.proxy.getError(), message);
			break;
		default:
			message.put(CarmaNativeShareModule.KEY_STATE, CarmaNativeShareModule.STATE_ERROR);
			message.put(CarmaNativeShareModule.KEY_CODE, CarmaNativeShareModule.ERROR_UNKNOWN);
			this.callAsyn(this.proxy.getError(), message);
			break;
		}
		
		// Runs for every result code, after the outcome-specific function.
		this.callAsyn(this.proxy.getCallback(), message);
	}

	/**
	 * Skips a null function; otherwise invokes it through callAsync with the proxy's Kroll object
	 * as receiver.
	 */
	private void callAsyn(KrollFunction function, HashMap message) {
		if (function != null) {
			function.callAsync(this.proxy.getKrollObject(), message);
		}
	}

}
