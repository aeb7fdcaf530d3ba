/*
 * Edits six profile fields backed by shared preferences. onCreateView fills each EditText from the
 * key at the same index in fieldKeys, and save sends all of their texts to the server. It creates
 * a profile when no UserID is stored and updates it otherwise. An authorization code from
 * BaseFragment repeats the save with its bind token. submitSuccess stores the server's result,
 * flags a new profile, then goes to ride set-up on the first-time path or pops back otherwise.
 */
package com.lanlalix.ecrumb.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.api.EcrumbService;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.misc.BaseFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the profile, or edits the stored one. From the welcome screen a saved profile goes on to
 * ride set-up; otherwise saving goes back.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    private static final String ARG_FIRST_TIME = "firstTime";
    /**
     * The preference keys of the fields, in the order of fieldIds.
     */
    private static final String[] fieldKeys = {"FirstName", "LastName", "Email", "City", "State", "Country"};
    /**
     * Must match fieldKeys in length and order; a shorter fieldKeys would throw in the loops, and
     * a reordered one would store a field under the wrong key.
     */
    private static final int[] fieldIds = {R.id.firstNameEditText, R.id.lastNameEditText, R.id.emailEditText,
            R.id.cityEditText, R.id.stateEditText, R.id.countryEditText};

    /**
     * Sized from fieldIds and filled in onCreateView, which must run before save reads it.
     */
    private final EditText[] fields = new EditText[fieldIds.length];
    private SharedPreferences sp;
    private boolean isNewProfile;

    public static ProfileFragment newInstance(boolean firstTime) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FIRST_TIME, firstTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Crashlytics.getInstance().core.log("ProfileFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
        for (int i = 0; i < fieldIds.length; i++) {
            fields[i] = (EditText) view.findViewById(fieldIds[i]);
            // A missing key gives null, which shows as an empty field.
            fields[i].setText(sp.getString(fieldKeys[i], null));
        }
        view.findViewById(R.id.saveButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        save(null);
    }

    private void save(String bindToken) {
        Map<String, Object> profile = new HashMap<>();
        for (int i = 0; i < fieldIds.length; i++) {
            // Empty fields are sent as empty strings, not left out of the body.
            profile.put(fieldKeys[i], fields[i].getText().toString());
        }
        if (bindToken != null) {
            // Present only on the repeat triggered by an authorization code.
            profile.put("bindToken", bindToken);
        }
        showProgress("Saving your profile...");
        EcrumbService service = ((EcrumbApp) getActivity().getApplication()).getEcrumbService();
        int userID = UserPrefService.getUserID(sp);
        // -1 means no stored profile. The result is kept in a field so submitSuccess knows which
        // request succeeded; a second save before the answer overwrites it.
        isNewProfile = userID == -1;
        if (isNewProfile) {
            service.postProfile(profile, new ProfileCallback(this));
        } else {
            service.updateProfile(userID, profile, new ProfileCallback(this));
        }
    }

    @Override
    protected void onAuthorizationCode(String bindToken) {
        save(bindToken);
    }

    public void submitSuccess(Map<String, Object> result) {
        UserPrefService.SetProfilePreferences(sp, result);
        if (isNewProfile) {
            // Set only for a newly created profile; apply writes in the background.
            sp.edit().putBoolean("ShouldCheckVerified", true).apply();
        }
        // getArguments is non-null only for instances made by newInstance.
        if (getArguments().getBoolean(ARG_FIRST_TIME)) {
            showRideSetup();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
