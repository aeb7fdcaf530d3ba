/*
 * Each location arriving on the EventBus while a ride is in progress is smoothed by the chosen
 * filter, given a running distance from the previous one, queued and posted to the server, handed
 * to the listener screen and checked for a stationary stretch. startMonitoringLocation registers
 * for events, starts the provider and arms the end-warning alarm. finishRide, reached from endRide
 * or from a location that arrives after the end time, posts a final point, stores the ride state
 * and tears everything down through stopMonitoringLocation. lastLocation, stationaryLocation and
 * the pendingPoints queue carry state between calls, while the ride's state, times and tokens come
 * from the shared preferences.
 */
package com.lanlalix.ecrumb.app.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.models.RidePointsModel;
import com.lanlalix.ecrumb.app.api.models.RidePostAlertModel;
import com.lanlalix.ecrumb.app.api.models.RidePostPointsModel;
import com.lanlalix.ecrumb.app.classes.Contact;
import com.lanlalix.ecrumb.app.classes.EcrumbLocation;
import com.lanlalix.ecrumb.app.classes.RideStateEnum;
import com.lanlalix.ecrumb.app.gps.filter.GpsFilterType;
import com.lanlalix.ecrumb.app.gps.filter.KalmanSmoothing;
import com.lanlalix.ecrumb.app.gps.filter.MovingAverageSmoothing;
import com.lanlalix.ecrumb.app.gps.filter.PointAverageSmoothing;
import com.lanlalix.ecrumb.app.location.AlertType;
import com.lanlalix.ecrumb.app.location.GooglePlayLocationProvider;
import com.lanlalix.ecrumb.app.location.IEcrumbLocationListener;
import com.lanlalix.ecrumb.app.location.LocationReceivedMessageEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Tracks the ride in progress: filters each fix, adds up the distance, posts the points, raises
 * the stationary alert, warns before the end and expires the ride at its end time.
 */
public class GPSService extends Service {

    private static final String mAppTag = "ecrumb.GPSService";
    /**
     * How long before the ride's end time the end warning goes off.
     */
    public static final long RideEndWarningMilliSeconds = TimeUnit.MINUTES.toMillis(5);
    /**
     * Fixes that stay within this many meters count as not moving.
     */
    public static final float StationaryRadiusMeters = 30;
    /**
     * Measured between location timestamps, not by a timer: the anchor and the latest location
     * must be this far apart in time.
     */
    public static final long StationaryMilliSeconds = TimeUnit.MINUTES.toMillis(5);
    /**
     * The countdown StationaryAlertDialogFragment shows before the alert is sent.
     */
    public static final int StationaryCountdownSeconds = 60;
    /**
     * How many recent fixes the averaging filters smooth over.
     */
    private static final int FilterWindowSize = 3;

    /**
     * Public so a caller can switch filters; switching mid-ride leaves kalmanSmoothing's state and
     * recentLocations as they were.
     */
    public GpsFilterType gpsFilterType = GpsFilterType.KalmanFilter;
    /**
     * One instance for the whole service, so the filter's state carries from one location to the
     * next.
     */
    private final KalmanSmoothing kalmanSmoothing = new KalmanSmoothing();
    /**
     * Sliding window of the latest FilterWindowSize locations, used only by the averaging filters.
     */
    private final ArrayList<EcrumbLocation> recentLocations = new ArrayList<>();

    private SharedPreferences sp;
    private final Handler handler = new Handler();
    private GooglePlayLocationProvider locationProvider;
    private IEcrumbLocationListener locationListener;
    /**
     * Points awaiting upload; postPoints drains it, and a failed post puts its batch back at the
     * front, so time order is kept.
     */
    private final ArrayList<RidePointsModel> pendingPoints = new ArrayList<>();
    /**
     * Latest accepted location: the base for the running distance, the final point for endRide and
     * what a new listener is shown. It is null until the first one arrives, which makes that first
     * one a Start point.
     */
    private EcrumbLocation lastLocation;
    /**
     * First location of the current stationary stretch; it is replaced when a location lands
     * outside the radius and cleared when a countdown starts.
     */
    private EcrumbLocation stationaryLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        // Same preferences file the screens use; the ride state, end time, tokens and stationary
        // flag are all read from here.
        sp = getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
        EcrumbApp.appInstance.gpsService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; screens reach the service through EcrumbApp.appInstance.gpsService
        // instead.
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops first, so no event, alarm or countdown reaches the service after it is gone.
        stopMonitoringLocation();
        // Clears the slot only if it still points here, so a newer instance that registered since
        // is not wiped.
        if (EcrumbApp.appInstance.gpsService == this) {
            EcrumbApp.appInstance.gpsService = null;
        }
        super.onDestroy();
    }

    /**
     * A new listener is shown the ride's latest location at once, so a reopened ride screen has
     * the distance so far.
     */
    public void setLocationListener(IEcrumbLocationListener listener) {
        locationListener = listener;
        if (listener != null && lastLocation != null) {
            listener.locationUpdated(lastLocation);
        }
    }

    public void startMonitoringLocation() {
        // Guarded because this may be called again during a ride, and EventBus rejects registering
        // the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Only the first call creates the provider, so repeated calls do not start a second stream
        // of updates.
        if (locationProvider == null) {
            locationProvider = new GooglePlayLocationProvider(this);
            locationProvider.startLocationUpdates();
        }
        // An end time of 10:30 puts the warning at 10:25. A missing end time reads as 0, which
        // gives a time already past, and AlarmManager delivers a past alarm at once.
        long warningAt = sp.getLong("currentRideEndDateTime", 0) - RideEndWarningMilliSeconds;
        // An equal PendingIntent replaces any earlier alarm, so calling again re-arms the warning
        // rather than adding a second one.
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, warningAt, getRideEndWarningIntent());
    }

    private void stopMonitoringLocation() {
        EventBus.getDefault().unregister(this);
        if (locationProvider != null) {
            locationProvider.stopLocationUpdates();
            locationProvider = null;
        }
        // Works because getRideEndWarningIntent rebuilds an equal PendingIntent with the same
        // receiver and request code 0.
        getAlarmManager().cancel(getRideEndWarningIntent());
        // The null token drops every pending callback, including a running stationary countdown,
        // so no alert goes out after tracking stops.
        handler.removeCallbacksAndMessages(null);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent getRideEndWarningIntent() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("alarm_message", getString(R.string.ride_end_warning));
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void onEvent(LocationReceivedMessageEvent event) {
        // Locations outside an in-progress ride are dropped before filtering, so they add no
        // distance and no stationary time.
        if (!UserPrefService.isRideStateInProgress(sp)) {
            return;
        }
        EcrumbLocation location = filterLocation(event.location);
        // A location the filter drops changes neither the distance nor the stationary check.
        if (location == null) {
            return;
        }
        // Running total: with 120 m so far and 15 m from the last location to this one, the result
        // is 135 m; the first location starts at 0.
        location.setDistance(lastLocation == null ? 0 : lastLocation.getDistance() + lastLocation.distanceTo(location));
        // Read before lastLocation is overwritten, so only the first accepted location of this
        // service instance is tagged Start.
        AlertType type = lastLocation == null ? AlertType.Start : AlertType.Normal;
        lastLocation = location;

        // The location that finds the time used up becomes the Expired final point and is not also
        // posted as a Normal one.
        if (UserPrefService.getCurrentRideRemainingMilliSeconds(sp) <= 0) {
            finishRide(RideStateEnum.EXPIRED, AlertType.Expired, location);
            if (locationListener != null) {
                locationListener.rideExpired();
            }
            return;
        }
        // With tracking off, only the ride's final point goes up.
        if (UserPrefService.isTrackingEnabled(sp)) {
            // Each location is posted at once, together with anything left over from failed posts.
            pendingPoints.add(new RidePointsModel(location, type));
            postPoints();
        }
        if (locationListener != null) {
            locationListener.locationUpdated(location);
        }
        // Runs after the listener has the new location.
        checkStationary(location);
    }

    /**
     * Smooths the fix as gpsFilterType says; null when the filter drops it.
     */
    private EcrumbLocation filterLocation(EcrumbLocation location) {
        // KalmanAndAvgFilter feeds the Kalman output on into the averaging below; plain
        // KalmanFilter returns here.
        if (gpsFilterType == GpsFilterType.KalmanFilter || gpsFilterType == GpsFilterType.KalmanAndAvgFilter) {
            location = kalmanSmoothing.ProcessAndPredict(location);
            if (location == null || gpsFilterType == GpsFilterType.KalmanFilter) {
                return location;
            }
        } else if (gpsFilterType == GpsFilterType.NoFilter) {
            return location;
        }
        recentLocations.add(location);
        // With a window of 3, the fourth location pushes out the oldest.
        if (recentLocations.size() > FilterWindowSize) {
            recentLocations.remove(0);
        }
        if (gpsFilterType == GpsFilterType.MovingAverage) {
            return MovingAverageSmoothing.SmoothListArrayList(recentLocations);
        }
        // Reached by KalmanAndAvgFilter and by every type not handled above.
        return PointAverageSmoothing.getAverageLocation(recentLocations);
    }

    /**
     * Once the fixes have stayed within StationaryRadiusMeters for StationaryMilliSeconds, starts
     * the countdown; the alert goes out when it ends unless the dialog cleared
     * "stationaryAlertActive".
     */
    private void checkStationary(final EcrumbLocation location) {
        // The default is false, so the warning only runs once the setting has been switched on.
        if (!sp.getBoolean("enableStationaryWarning", false)) {
            return;
        }
        // Distance is taken from the anchor, not from the previous location, so a slow drift still
        // leaves the radius and restarts the stretch.
        if (stationaryLocation == null || stationaryLocation.distanceTo(location) > StationaryRadiusMeters) {
            stationaryLocation = location;
            return;
        }
        // With the anchor at 0 min, a location at 4 min inside the radius keeps waiting; one at 5
        // min starts the countdown.
        if (location.getTime() - stationaryLocation.getTime() < StationaryMilliSeconds) {
            return;
        }
        // Reset so that another countdown needs a full new stretch.
        stationaryLocation = null;
        // commit writes before returning, so the flag is stored before the listener is told.
        sp.edit().putBoolean("stationaryAlertActive", true).commit();
        if (locationListener != null) {
            locationListener.stationaryWarningTriggered();
        }
        // After 60 s the flag decides: if the dialog cleared it, nothing is sent. The location
        // sent is the one that completed the stretch, not the newest.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sp.getBoolean("stationaryAlertActive", false)) {
                    postStationaryAlert(location);
                }
            }
        }, TimeUnit.SECONDS.toMillis(StationaryCountdownSeconds));
    }

    private void postStationaryAlert(EcrumbLocation location) {
        // pendingPoints.size() is the queue length at send time; the queue itself is neither sent
        // nor cleared here.
        RidePostAlertModel alert = new RidePostAlertModel(UserPrefService.getUserID(sp), UserPrefService.getRideToken(sp),
                getBatteryLevel(), getString(R.string.stationary_alert_message), pendingPoints.size());
        Contact[] contacts = UserPrefService.getContactArrayFromJsonArray(sp, "notifyList");
        // With no stored contacts, the alert still goes out with an empty contact list.
        if (contacts != null) {
            for (Contact contact : contacts) {
                HashMap<String, String> alertContact = new HashMap<>();
                alertContact.put("type", contact.getTypeString());
                alertContact.put("name", contact.name);
                alertContact.put("label", contact.label);
                alertContact.put("value", contact.value);
                alert.AlertContacts.add(alertContact);
            }
        }
        alert.Points.add(new RidePointsModel(location, AlertType.StationaryAlert));
        EcrumbApp.appInstance.getEcrumbService().postAlert(alert, new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> result, Response response) {
                // The listener field is read when the reply arrives, so a screen that has detached
                // by then is not called.
                if (locationListener != null) {
                    locationListener.stationaryWarningSent();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w(mAppTag, "POST alert fail: " + error.getMessage());
            }
        });
    }

    /**
     * Posts the queue; it empties on success and is kept for the next post on failure.
     */
    private void postPoints() {
        // Copy, then clear, so that locations arriving while this post is in flight queue
        // separately; the count passed matches this batch.
        final ArrayList<RidePointsModel> points = new ArrayList<>(pendingPoints);
        pendingPoints.clear();
        String rideToken = UserPrefService.getRideToken(sp);
        RidePostPointsModel model = new RidePostPointsModel(UserPrefService.getUserID(sp), rideToken, getBatteryLevel(), points.size());
        model.Points.addAll(points);
        EcrumbApp.appInstance.getEcrumbService().postPoints(rideToken, model, new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> result, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w(mAppTag, "POST points fail: " + error.getMessage());
                // Reinserted at index 0 so retried points stay ahead of any queued since.
                pendingPoints.addAll(0, points);
            }
        });
    }

    private int getBatteryLevel() {
        // Charge level as a percentage from 0 to 100.
        return ((BatteryManager) getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * The rider ended the ride.
     */
    public void endRide() {
        // Before any location has arrived, no final point is posted, but the state still becomes
        // ENDED.
        finishRide(RideStateEnum.ENDED, AlertType.StoppedByUser, lastLocation);
    }

    private void finishRide(RideStateEnum state, AlertType type, EcrumbLocation location) {
        if (location != null) {
            pendingPoints.add(new RidePointsModel(location, type));
            postPoints();
        }
        // Stored before teardown, so screens reading the preferences see the ride as finished.
        UserPrefService.SetRideState(sp, state);
        stopMonitoringLocation();
        // Ends the service; onDestroy then also clears the EcrumbApp slot.
        stopSelf();
    }
}
