/*
 * Stand-in for Google Play services' location result (Google Play services is an app on the
 * phone, a host these machines lack): the fixes of one delivery.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
