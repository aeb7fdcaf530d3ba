package com.lanlalix.ecrumb.app.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.lanlalix.ecrumb.app.classes.Constants;
import com.lanlalix.ecrumb.app.classes.EcrumbLocation;

import de.greenrobot.event.EventBus;

//Requests location updates from the fused location provider and posts the better ones on the event bus.
public class GooglePlayLocationProvider implements LocationListener, IEcrumbLocationProvider {

    private static final String mAppTag = "ecrumb.GoogleLocProv";
    private final EventBus mEventBus;
    private FusedLocationProviderClient locationProviderClient;

    /**
     * High accuracy at the medium interval; the fastest interval caps how often fixes can arrive.
     */
    private final LocationRequest mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(Constants.GPSPointFrequencyMedium)
            .setFastestInterval(Constants.FASTEST_INTERVAL);

    public GooglePlayLocationProvider(Context context) {
        Log.d(mAppTag, "Constructor");
        mEventBus = EventBus.getDefault();
        locationProviderClient =  LocationServices.getFusedLocationProviderClient(context);
    }

    public void startLocationUpdates() {
        // A null Looper delivers callbacks on the calling thread's Looper, so this must be called
        // from a thread that has one.
        locationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback,null);
    }

    public void stopLocationUpdates() {
        Log.d(mAppTag, "stopLocationUpdates");
        // Removal matches the registration only because the same final callback instance is
        // passed.
        locationProviderClient.removeLocationUpdates(locationCallback);
    }


    /**
     * Replaced only by accepted fixes; rejected fixes never become the comparison baseline.
     */
    private Location previousBestLocation = null;
    private final LocationCallback locationCallback  = new LocationCallback(){
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // A result can hold several fixes; each one is filtered in order.
            for(Location location : locationResult.getLocations()) {
                onLocationChanged(location);
            }
        };
    };
    @Override
    public void onLocationChanged(Location location) {

        if(isBetterLocation(location,previousBestLocation)){
            previousBestLocation = location;
            EcrumbLocation ecrumbLocation = new EcrumbLocation(location);
            mEventBus.post(new LocationReceivedMessageEvent(ecrumbLocation));
            Log.d(mAppTag, "onLocationChanged " + ecrumbLocation.toString());
        }
    }


    /**
     * 60000 ms.
     */
    private static final int ONE_MINUTE = 1000 * 60 * 1;

    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean ret = false;
        if (currentBestLocation == null) { ret = true; } // A new location is always better than no location
        else {
            final long timeDelta = location.getTime() - currentBestLocation.getTime(); // Check whether the new location fix is newer or older
            final boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
            final boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
            final boolean isNewer = timeDelta > 0; // If it's been more than one minute since the current location, use the new location because the user has likely moved.
            if (isSignificantlyNewer) { ret = true; } // If the new location is more than one minute older, it must be worse
            else if (isSignificantlyOlder) { ret = false; }
            else {// Check whether the new location fix is more or less accurate
                // The cast truncates toward zero, so differences under 1 m count as equal.
                // Example: 5.8 against 5.0 gives 0.8, which becomes 0.
                final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                final boolean isLessAccurate = accuracyDelta > 0;
                final boolean isMoreAccurate = accuracyDelta < 0;
                final boolean isSignificantlyLessAccurate = accuracyDelta > 200; // Accuracy is worse by more than 200 meters.
                // Check if the old and new location are from the same provider
                final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
                // Within a minute either way: a more accurate fix wins; otherwise it must be newer
                // and not less accurate; otherwise it must be newer, from the same provider and no
                // more than 200 m worse.
                ret = isMoreAccurate ? true : isNewer && !isLessAccurate ? true : isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }
        return ret;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
