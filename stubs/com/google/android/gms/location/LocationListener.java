/*
 * Stand-in for Google Play services' location listener (Google Play services is an app on the
 * phone, a host these machines lack).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
