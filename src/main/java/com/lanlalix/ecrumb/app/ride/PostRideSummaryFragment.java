/*
 * Shows whether the finished ride expired or ended, and how long it lasted, both read from shared
 * preferences through UserPrefService. Done resets the stored ride state to NOT_STARTED before
 * popping the back stack. Ride set-up therefore finds no ride and does not show this summary
 * again.
 */
package com.lanlalix.ecrumb.app.ride;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.classes.RideStateEnum;
import com.lanlalix.ecrumb.app.misc.BaseFragment;

/**
 * The summary of the ride that just ended or expired. Done clears the ride state and returns to
 * ride set-up.
 */
public class PostRideSummaryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The argument key under which newInstance stores its boolean.
     */
    private static final String ARG_PARAM1 = "param1";
    private SharedPreferences sp;

    public static PostRideSummaryFragment newInstance(boolean param1) {
        PostRideSummaryFragment fragment = new PostRideSummaryFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Crashlytics.getInstance().core.log("PostRideSummaryFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_post_ride_summary, container, false);
        sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);

        ((TextView) view.findViewById(R.id.resultTextView)).setText(UserPrefService.isRideStateExpired(sp)
                ? "Your eCrumb expired" : "Your eCrumb ended");
        ((TextView) view.findViewById(R.id.durationTextView)).setText("Duration: "
                + UserPrefService.getDurationStringFromMillisSeconds(UserPrefService.getCurrentRideDurationMilliSeconds(sp)));
        view.findViewById(R.id.doneButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The reset must come before the pop, because the screen that comes back reads the ride
        // state to choose what to show.
        UserPrefService.SetRideState(sp, RideStateEnum.NOT_STARTED);
        getFragmentManager().popBackStack();
    }
}
