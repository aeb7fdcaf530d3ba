/*
 * Receives the result of the POST profile request started from ProfileFragment. Success works as
 * in LoginCallback: dismiss the progress dialog, copy the device id header into the map and call
 * submitSuccess. Failure hides the dialog instead of dismissing it, then chooses a message or a
 * submitConflict call from the error kind and status.
 */
package com.lanlalix.ecrumb.app.settings;

import android.util.Log;

import com.lanlalix.ecrumb.app.R;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

class ProfileCallback implements Callback<Map<String,Object>> {
    final ProfileFragment fragment;

    ProfileCallback(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void success(Map<String, Object> data, Response response) {
        fragment.progressDialog.dismiss();
        Log.d("ecrumb.ProfileFragment", "POST Profile success");

        List<Header> headers = response.getHeaders();

        String deviceId = null;
        // Prefix match; the last matching header wins, and deviceId stays null when there is none.
        for (Header h : headers) {
            if (h != null && h.getName() != null && h.getName().startsWith("X-ecrumb-deviceid")) {
                deviceId = h.getValue();
            }
        }
        data.put("X-ecrumb-deviceid", deviceId);
        fragment.submitSuccess(data);
    }

    @Override
    public void failure(RetrofitError retrofitError) {

        fragment.progressDialog.hide();
        Log.w(getClass().getName(), "POST Profile fail");

        // The order is network, no response, 400, 401, 409, then everything else. A 400 calls
        // submitConflict(null) and also shows a message. A 401 is only logged.
        try {
            if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                fragment.showError(fragment.getString(R.string.error_message_network_issue));
            } else if (retrofitError.getResponse() == null) {
                fragment.showError("There was an error creating your profile and we don't know what that error was... Please try again!");
            } else if (retrofitError.getResponse().getStatus() == 400) {
                fragment.submitConflict(null);
                fragment.showError("That authorization code was incorrect... Please try again!");
            } else if (retrofitError.getResponse().getStatus() == 401) {

                // The tag is the activity's package name, so getActivity() must be non-null here,
                // otherwise the catch below reports the failure.
                Log.i(fragment.getActivity().getPackageName(), "Save Profile unauthorized called.");

            } else if (retrofitError.getResponse().getStatus() == 409) {
                fragment.submitConflict(null);
            } else {
                // Any status reaching this branch keeps the "." suffix; for example, a 500 shows
                // "There was an error creating your profile."
                String message = ".";
                if (retrofitError.getResponse().getStatus() == 400 &&
                        retrofitError.getBody() != null) {
                    message = ": " + retrofitError.getBodyAs(String.class);
                }
                fragment.showError("There was an error creating your profile" + message);
            }
        } catch(Exception e) {
            fragment.showError("There was an error creating your profile" + e.getMessage());
        }
    }
}
