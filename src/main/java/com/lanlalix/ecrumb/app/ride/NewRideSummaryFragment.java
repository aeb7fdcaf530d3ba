/*
 * Shows the ride about to start from values in shared preferences and, on Start, posts them to the
 * server through the app's EcrumbService. onCreateView reads the duration, the selected message
 * and the notify contacts, and keeps the message and contacts in fields, so onClick sends what was
 * shown. The post carries a NewRideSummaryCallback holding this fragment. The package-visible
 * setupNewRide and launchActivity store the server's answer and leave this screen.
 */
package com.lanlalix.ecrumb.app.ride;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.api.models.NewRideResponseModel;
import com.lanlalix.ecrumb.app.classes.Contact;
import com.lanlalix.ecrumb.app.misc.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The ride about to start: its duration, message and notify list. Start posts it to the server.
 */
public class NewRideSummaryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from WifiManager again on each Start click.
     */
    boolean isWifiEnabled;
    private SharedPreferences sp;
    private String message;
    private ArrayList<Contact> contacts = new ArrayList<>();

    public static NewRideSummaryFragment newInstance() {
        return new NewRideSummaryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Crashlytics.getInstance().core.log("NewRideSummaryFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_new_ride_summary, container, false);
        sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);

        // The preference holds seconds as a float. It is truncated to whole seconds and then
        // turned into milliseconds, so 3600.0 becomes 3600000 ms; a missing value shows as zero.
        long duration = TimeUnit.SECONDS.toMillis((long) sp.getFloat("initialTimerLength", 0));
        ((TextView) view.findViewById(R.id.durationTextView)).setText(UserPrefService.getDurationStringFromMillisSeconds(duration));

        String[] messages = UserPrefService.getStringArrayFromJsonArray(sp, "messageList");
        // Precondition: selectedMessage, which defaults to 0, must index into the stored message
        // list.
        message = messages[sp.getInt("selectedMessage", 0)];
        ((TextView) view.findViewById(R.id.messageTextView)).setText(message);

        // Null when no notify list is stored; contacts then stays empty and the notify text is
        // blank.
        Contact[] savedContacts = UserPrefService.getContactArrayFromJsonArray(sp, "notifyList");
        ArrayList<String> names = new ArrayList<>();
        if (savedContacts != null) {
            // Copied into a mutable list, and sent as is in the ride body.
            contacts = new ArrayList<>(Arrays.asList(savedContacts));
            for (Contact contact : contacts) {
                names.add(contact.name);
            }
        }
        ((TextView) view.findViewById(R.id.notifyTextView)).setText(TextUtils.join(", ", names));

        view.findViewById(R.id.startButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // WifiManager is taken from the application context rather than the activity.
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        isWifiEnabled = wifiManager.isWifiEnabled();

        int userID = UserPrefService.getUserID(sp);
        Map<String, Object> ride = new HashMap<>();
        ride.put("UserID", userID);
        ride.put("message", message);
        ride.put("contacts", contacts);
        // Sends the stored seconds as a float, not the millisecond value shown on screen.
        ride.put("duration", sp.getFloat("initialTimerLength", 0));
        ride.put("enableTracking", UserPrefService.isTrackingEnabled(sp));
        ride.put("enableStationaryWarning", sp.getBoolean("enableStationaryWarning", false));

        // The progress dialog opened here is the one launchActivity dismisses.
        showProgress("Starting your eCrumb...");
        ((EcrumbApp) getActivity().getApplication()).getEcrumbService()
                .postRide(ride, new NewRideSummaryCallback(this, getActivity(), userID));
    }

    boolean setupNewRide(NewRideResponseModel model) {
        // A missing response or token yields false and leaves the stored ride state as it was.
        if (model == null || model.RideToken == null) {
            return false;
        }
        // Stores the token and map URL as the new ride's state; ride set-up reopens the ride from
        // this state.
        UserPrefService.setRideStateForNewRideWithInitialDuration(sp, model.RideToken, model.MapUrl);
        return true;
    }

    /**
     * Returns to ride set-up, which reopens the ride in progress (GPSService and
     * CurrentRideActivity) and shows its summary once it is over.
     */
    void launchActivity() {
        progressDialog.dismiss();
        // Pops every entry down to and including the one named "summary", so this screen and
        // anything pushed with it leave in one step.
        getFragmentManager().popBackStack("summary", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
