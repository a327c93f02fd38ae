/*
 * Chooses the location backend: the Google Play based service when Play services report success,
 * otherwise the platform LocationManager based service for any other result.
 */
package ma.car.ti.module.location.service;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LocationServiceFactory {

	public static LocationService newInstance(Context context) {

		int errorCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);

		if (errorCode == ConnectionResult.SUCCESS) {
			return new GoogleLocationService(context);
		}
		return new LegcyLocationService(context);
	}

}
