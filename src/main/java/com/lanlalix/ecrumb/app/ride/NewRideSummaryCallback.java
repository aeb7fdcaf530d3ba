/*
 * Receives the outcome of the request that creates a new ride. On success it passes the returned
 * model to the fragment's setupNewRide. An error dialog appears only if setup reports failure and
 * the fragment is still attached, and the fragment then launches its activity either way. On
 * failure it hides the fragment's progress dialog and builds an error message from the kind of
 * error. It shows that message only while the app is in the foreground, the response is not a 401,
 * and the fragment is attached.
 */
package com.lanlalix.ecrumb.app.ride;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.api.models.NewRideResponseModel;
import com.lanlalix.ecrumb.app.classes.LifecycleHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the server response when creating a new ride.
 */
class NewRideSummaryCallback implements Callback<NewRideResponseModel> {
    final Activity activity;
    final NewRideSummaryFragment fragment;
    final int userId;

    NewRideSummaryCallback(NewRideSummaryFragment fragmentIn, final Activity activityIn,
                           final int userIdIn) {
        activity = activityIn;
        fragment = fragmentIn;
        userId = userIdIn;
    }

    @Override
    public void success(final NewRideResponseModel newRideModel, Response response) {

        // getString needs the fragment to be attached, as in failure below.
        //noinspection ConstantConditions
        if (!fragment.setupNewRide(newRideModel) && fragment.isAdded()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage(fragment.getString(R.string.new_ride_create_error)
                            + " - Data Error.")
                    .setNeutralButton("Ok", null)
                    .create()
                    .show();
        }
        // This runs whether or not setupNewRide succeeded.
        fragment.launchActivity();
    }

    @Override
    public void failure(RetrofitError error) {
        fragment.progressDialog.hide();
        String errorDetails = "Unknown Error";
        // Network errors get a connectivity message, with a wifi hint when the fragment reports
        // wifi as on, and are logged along with the user id.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            errorDetails = "Could not contact Road ID server."
                    + " In order to start you need a solid cellular or wifi connection.";
            if (fragment.isWifiEnabled) {
                errorDetails += " (Try disabling wifi)";
            }
            EcrumbApp.logEvent("ConnectionError", "Network Error:" +
                    error.getLocalizedMessage(), userId);
        } else {
            // Each part is guarded on its own. If there is no HTTP response, reading the status
            // throws, so the text stays "Unknown Error" and the message is then added. With a 500
            // status it becomes "500 " followed by the message.
            try {
                errorDetails = "" + error.getResponse().getStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                errorDetails = errorDetails + " " + error.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 401 responses are excluded, so an authorization failure never shows this dialog.
        if (LifecycleHandler.isApplicationInForeground() &&
                (error.getResponse() == null ||
                        error.getResponse().getStatus() != 401)) {
            if (fragment.isAdded()) {
                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage(fragment.getString(R.string.new_ride_create_error)
                                + errorDetails)
                        .setNeutralButton("Ok", null)
                        .create()
                        .show();

            }
        }
    }
}
