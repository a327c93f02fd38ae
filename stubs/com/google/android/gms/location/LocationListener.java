// Stand-in for Google Play services (the 4.x location API): a small replacement on LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
