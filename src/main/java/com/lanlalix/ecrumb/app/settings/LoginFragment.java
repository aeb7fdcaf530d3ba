/*
 * Logs in by email. login builds an input model from the email field, attaches any pending bind
 * token, shows progress and posts the model through EcrumbService with a LoginCallback. When
 * BaseFragment passes on an authorization code, onAuthorizationCode stores its token and runs the
 * login again. submitSuccess stores the returned profile in shared preferences and moves on to
 * ride set-up.
 */
package com.lanlalix.ecrumb.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.api.models.UserProfileExistingProfileInputModel;
import com.lanlalix.ecrumb.app.misc.BaseFragment;

import java.util.Map;

/**
 * Logs in to a profile the server holds, with the authorization code it emails.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set only by onAuthorizationCode, and consumed by the next call to login.
     */
    public String passedinBindToken;
    private EditText emailEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Crashlytics.getInstance().core.log("LoginFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        emailEditText = (EditText) view.findViewById(R.id.emailEditText);
        view.findViewById(R.id.loginButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        login();
    }

    private void login() {
        UserProfileExistingProfileInputModel model = new UserProfileExistingProfileInputModel(emailEditText.getText().toString());
        // A bind token is sent once: after a wrong one, logging in again asks for a new code.
        model.BindToken = passedinBindToken;
        passedinBindToken = null;
        showProgress("Logging in...");
        ((EcrumbApp) getActivity().getApplication()).getEcrumbService().postProfileLogin(model, new LoginCallback(this));
    }

    @Override
    protected void onAuthorizationCode(String bindToken) {
        // Must be set before login, which copies the token into the model and then clears it.
        passedinBindToken = bindToken;
        login();
    }

    public void submitSuccess(Map<String, Object> result) {
        // The same preference file the ride and profile screens use, so the stored UserID is
        // visible to them.
        UserPrefService.SetProfilePreferences(getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS), result);
        showRideSetup();
    }
}
