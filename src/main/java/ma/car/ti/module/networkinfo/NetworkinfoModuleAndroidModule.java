/*
 * Exposes two telephony readings to scripts: the network operator name and the device identifier.
 * Each call looks up TelephonyManager afresh through the current activity's base context, so an
 * activity must be attached when either method runs.
 */
package ma.car.ti.module.networkinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.appcelerator.kroll.KrollModule;

public class NetworkinfoModuleAndroidModule extends KrollModule
{
	// 用于Debug
	private static final String TAG = "NetworkinfoModuleAndroidModule";
	
	public String getNetworkCarrier() {
		TelephonyManager telephonyManager = 
			(TelephonyManager)getActivity().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

	   	return telephonyManager.getNetworkOperatorName();
	}
	
	public String getIMEI() {
		TelephonyManager telephonyManager = 
			(TelephonyManager)getActivity().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	   	return telephonyManager.getDeviceId();
	}
}
