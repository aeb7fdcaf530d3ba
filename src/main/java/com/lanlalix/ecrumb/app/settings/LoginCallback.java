/*
 * Receives the result of the POST profile request started from LoginFragment. On success it
 * dismisses the fragment's progress dialog, copies the device id response header into the returned
 * map and passes the map to submitSuccess. On failure it dismisses the dialog and turns the error
 * kind or HTTP status into an error message, a submitConflict call or a dialog that offers to
 * create an account. It then tries to log the response body. The fragment's progressDialog must be
 * set before either method runs.
 */
package com.lanlalix.ecrumb.app.settings;

import android.app.AlertDialog;
import android.util.Log;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

class LoginCallback implements Callback<Map<String, Object>> {
    final LoginFragment fragment;

    LoginCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void success(Map<String, Object> data, Response response) {
        fragment.progressDialog.dismiss();
        Log.d("ecrumb.LoginFragment", "POST Profile success");
        List<Header> headers = response.getHeaders();

        // Stays null when no header matches. Because this is a prefix match, a longer header name
        // also counts, and when several headers match, the last one wins.
        String deviceId = null;
        for (Header h : headers) {
            if (h != null && h.getName() != null && h.getName().startsWith("X-ecrumb-deviceid")) {
                deviceId = h.getValue();
            }
        }
        // The key is put even when the value is null, so submitSuccess always finds the key,
        // possibly with a null value.
        data.put("X-ecrumb-deviceid", deviceId);
        fragment.submitSuccess(data);
    }

    @Override
    public void failure(RetrofitError retrofitError) {

        fragment.progressDialog.dismiss();

        Log.e("ecrumb.LoginFragment", "POST Profile fail");

        // The checks run in order: network kind, then no response, then status 409, 404 and 400.
        // Any other status falls through with nothing shown. An exception thrown anywhere in here,
        // for example by getString or by building the dialog, becomes a generic error message with
        // the exception text appended.
        try {
            if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                EcrumbApp.logEvent("ConnectionError", "Network Error:" + retrofitError.getLocalizedMessage(), 0d);
                fragment.showError(fragment.getString(R.string.error_message_network_issue));
            } else if (retrofitError.getResponse() == null) {
                fragment.showError("There was an error creating your profile and we don't know what that error was... Please try again!");
            } else if (retrofitError.getResponse().getStatus() == 409) {
                fragment.submitConflict(null);
            } else if (retrofitError.getResponse().getStatus() == 404) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle("Error")
                        .setMessage("A profile with that email does not exist");
                builder.setNegativeButton("Cancel", null);
                // Passing this lets the listener reach LoginFragment through the callback's
                // fragment field.
                builder.setPositiveButton("Create Account", new CreateAccountClickListener(this));

                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (retrofitError.getResponse().getStatus() == 400) {
                fragment.showError("The authorization code was incorrect... Please try again!");
            }
        } catch(Exception e) {
            fragment.showError("There was an error logging in to your profile" + e.getMessage());
        }

        // Runs after every failure branch. A body that cannot be converted, or a failure while
        // logging it, only produces the error log below.
        try {
            String str = (String) retrofitError.getBodyAs(String.class);
            Log.d("ecrumb.LoginFragment", str);
        } catch (Exception e) {
            Log.e("ecrumb.LoginFragment", "Couldn't read body from POST PROFILE FAIL");
        }

    }
}
