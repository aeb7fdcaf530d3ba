/*
 * Stand-in for Google Play services' location callback (Google Play services is an app on the
 * phone, a host these machines lack).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
