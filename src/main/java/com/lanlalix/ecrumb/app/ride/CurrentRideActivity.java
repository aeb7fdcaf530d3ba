/*
 * Shows a ride while it is tracked. A one-second loop on the main-thread handler redraws the
 * remaining time from shared preferences, while the GPS service held by the application pushes
 * distance and stationary events through the listener interface. onResume registers this screen as
 * the service's listener and starts the loop, and onPause undoes both, so only a resumed screen
 * receives callbacks. With no service in the application, the screen hands over to MainActivity
 * and closes. End asks the service to end the ride, then finishes.
 */
package com.lanlalix.ecrumb.app.ride;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.api.GPSService;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.classes.EcrumbLocation;
import com.lanlalix.ecrumb.app.classes.MainActivity;
import com.lanlalix.ecrumb.app.location.IEcrumbLocationListener;
import com.lanlalix.ecrumb.app.misc.StationaryAlertDialogFragment;

/**
 * The ride in progress: time left, distance, the stationary countdown, and End.
 */
public class CurrentRideActivity extends Activity implements IEcrumbLocationListener, View.OnClickListener {

    /**
     * Used both to show the stationary dialog and to find it again in stationaryWarningSent, so
     * the two lookups must share this value.
     */
    private static final String STATIONARY_DIALOG_TAG = "stationaryAlertDialog";
    private SharedPreferences sp;
    private TextView timeLeftTextView;
    private TextView distanceTextView;
    private final Handler handler = new Handler();
    private final Runnable timeLeftUpdater = new Runnable() {
        @Override
        public void run() {
            // Clamps an overdue ride to zero, so a remainder of -5000 ms is shown as 0 rather than
            // as a negative duration.
            long remaining = Math.max(0, UserPrefService.getCurrentRideRemainingMilliSeconds(sp));
            timeLeftTextView.setText(UserPrefService.getDurationStringFromMillisSeconds(remaining));
            // Reposts itself every second. Only removeCallbacks in onPause breaks the chain, so a
            // second run() without that call would start a second loop.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_ride);
        // The same preference file the other screens read and write through UserPrefService.
        sp = getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
        timeLeftTextView = (TextView) findViewById(R.id.timeLeftTextView);
        distanceTextView = (TextView) findViewById(R.id.distanceTextView);
        // Zero until the service delivers its first location, in the same format locationUpdated
        // uses.
        distanceTextView.setText(String.format("%.2f km", 0f));
        findViewById(R.id.endButton).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (EcrumbApp.appInstance.gpsService == null) {
            // No ride is tracked, e.g. the end warning tapped after the ride: ride set-up shows
            // the ride's state instead.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }
        // Registers before the first redraw so no update from the service is missed while the
        // screen is resumed.
        EcrumbApp.appInstance.gpsService.setLocationListener(this);
        // Draws the time at once instead of a second later; the runnable then keeps reposting
        // itself.
        timeLeftUpdater.run();
    }

    @Override
    protected void onPause() {
        // Null once the ride is over: the service stops itself before this screen finishes.
        if (EcrumbApp.appInstance.gpsService != null) {
            EcrumbApp.appInstance.gpsService.setLocationListener(null);
        }
        handler.removeCallbacks(timeLeftUpdater);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Relies on gpsService being set; onResume has already closed the screen when it was not.
        EcrumbApp.appInstance.gpsService.endRide();
        finish();
    }

    @Override
    public void locationUpdated(Location location) {
        // The cast assumes the service passes EcrumbLocation objects. The distance is divided by
        // 1000 and printed with two decimals and a km label.
        distanceTextView.setText(String.format("%.2f km", ((EcrumbLocation) location).getDistance() / 1000));
    }

    @Override
    public void stationaryWarningTriggered() {
        // The dialog counts down from the service's StationaryCountdownSeconds.
        StationaryAlertDialogFragment.newInstance(GPSService.StationaryCountdownSeconds).show(getFragmentManager(), STATIONARY_DIALOG_TAG);
    }

    @Override
    public void stationaryWarningSent() {
        // The dialog may never have been shown or may already be gone; in that case only the toast
        // appears.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(STATIONARY_DIALOG_TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
        Toast.makeText(this, "Your alert was sent to your contacts.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void rideExpired() {
        // Expiry closes the screen and leaves the ride state as the service stored it.
        finish();
    }
}
