/*
 * Stand-in for Google Play services' entry point to the fused location provider (Google Play
 * services is an app on the phone, a host these machines lack).
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
