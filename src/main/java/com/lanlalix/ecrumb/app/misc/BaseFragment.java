package com.lanlalix.ecrumb.app.misc;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.ride.RideSetupFragment;

/**
 * The app's screens: the progress dialog of a request, its errors, the authorization-code prompt
 * of a profile the server already holds, and the way back to ride set-up.
 */
public class BaseFragment extends Fragment {

    public ProgressDialog progressDialog;

    protected void showProgress(String message) {
        progressDialog = ProgressDialog.show(getActivity(), null, message, true);
    }

    public void showError(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage(message)
                .setNeutralButton("OK", null)
                .create().show();
    }

    /**
     * The server emailed an authorization code for a profile it already holds: asks for it, then
     * hands it to onAuthorizationCode.
     */
    public void submitConflict(String bindToken) {
        final EditText codeEditText = new EditText(getActivity());
        codeEditText.setText(bindToken);
        new AlertDialog.Builder(getActivity())
                .setTitle("Authorization Code")
                .setMessage("That email already has a profile. Enter the authorization code we just emailed to it.")
                .setView(codeEditText)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onAuthorizationCode(codeEditText.getText().toString());
                    }
                })
                .create().show();
    }

    protected void onAuthorizationCode(String bindToken) {
    }

    /**
     * Clears the back stack and shows ride set-up.
     */
    protected void showRideSetup() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.crossfade_in, R.animator.crossfade_out)
                .replace(R.id.container, RideSetupFragment.newInstance(null, null))
                .commit();
    }
}
