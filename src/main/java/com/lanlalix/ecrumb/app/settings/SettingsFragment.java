/*
 * One button starts Twitter sign-in through TwitterAuthClient, whose result goes to a
 * TwitterCallback that holds this fragment.
 */
package com.lanlalix.ecrumb.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.misc.BaseFragment;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Settings: signing in to Twitter.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        view.findViewById(R.id.twitterLoginButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Builds a new client for each click; the activity is passed so the sign-in flow can start
        // from it.
        new TwitterAuthClient().authorize(getActivity(), new TwitterCallback(this));
    }
}
