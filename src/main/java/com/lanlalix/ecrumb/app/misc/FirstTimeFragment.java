/*
 * Presents the first-run screen with a start button, a login button and a tutorial button. A
 * single click handler serves all three: it first records an analytics event for the click, then
 * swaps the activity's shared container for the matching screen. Each swap is a back-stack
 * transaction with the same crossfade animations, so pressing Back returns to this screen.
 */
package com.lanlalix.ecrumb.app.misc;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.settings.LoginFragment;
import com.lanlalix.ecrumb.app.settings.ProfileFragment;

/**
 * Shown the first time the app is used.
 */

public class FirstTimeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FirstTimeFragment.
     */
    public static FirstTimeFragment newInstance() {
        FirstTimeFragment fragment = new FirstTimeFragment();
        return fragment;
    }

    public FirstTimeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Leaves a breadcrumb in the Crashlytics log so that crash reports show this view was
        // built.
        Crashlytics.getInstance().core.log("FirstTimeFragment onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_first_time, container, false);

        // Each of the three buttons registers this fragment as its listener, and onClick tells
        // them apart by view id.
        View startButton = view.findViewById(R.id.startButton);
        startButton.setOnClickListener(this);

        View loginButton = view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        final View tutorial = view.findViewById(R.id.tutorialButton);
        tutorial.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        try {
            // The label joins the class name and the view's resource entry name, for example
            // "com.lanlalix.ecrumb.app.misc.FirstTimeFragment startButton". The numeric id is
            // passed as the value.
            EcrumbApp.logEvent("ViewClicked", this.getClass().getName() + " " + getResources().getResourceEntryName(v.getId()), v.getId());
        } catch (Resources.NotFoundException e) {
            //Do nothing
        }

        // The logging above is wrapped so that a NotFoundException, thrown when an id has no entry
        // name, cannot stop the navigation here. Ids other than the three buttons do nothing.
        switch (v.getId()) {

            case R.id.startButton:
                launchProfileEdit();
                break;
            case R.id.loginButton:
                launchProfileLogin(null);
                break;
            case R.id.tutorialButton:
                launchTutorial();
                break;
        }
    }

    private void launchProfileEdit() {
        // The four crossfade animators cover enter, exit, pop-enter and pop-exit in that order, so
        // going back also crossfades.
        getFragmentManager().beginTransaction()
                .addToBackStack("ProfileSetup")
                .setCustomAnimations(R.animator.crossfade_in, R.animator.crossfade_out, R.animator.crossfade_in, R.animator.crossfade_out)
                .replace(R.id.container, ProfileFragment.newInstance(true))
                .commit();
    }

    /**
     * This method is public so other code can open the login screen with a bind token. The login
     * button passes null.
     */
    public void launchProfileLogin(String bindToken) {
        LoginFragment fragment = new LoginFragment();
        // The token is only set when one is given, which leaves the LoginFragment field at its own
        // default for the button path.
        if (bindToken != null) {
            fragment.passedinBindToken = bindToken;
        }
        getFragmentManager().beginTransaction()
                .addToBackStack("ProfileLogin")
                .setCustomAnimations(R.animator.crossfade_in, R.animator.crossfade_out, R.animator.crossfade_in, R.animator.crossfade_out)
                .replace(R.id.container, fragment)
                .commit();
    }

    private void launchTutorial() {
        TutorialFragment tutorialFragment = new TutorialFragment();
        getFragmentManager().beginTransaction()
                .addToBackStack("tutorial")
                .setCustomAnimations(R.animator.crossfade_in, R.animator.crossfade_out, R.animator.crossfade_in, R.animator.crossfade_out)
                .replace(R.id.container, tutorialFragment)
                .commit();
    }
}
