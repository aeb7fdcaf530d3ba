/*
 * Runs from the "Create Account" button of the dialog built in LoginCallback's 404 branch,
 * replacing the container's content with ProfileFragment.newInstance(true) and a crossfade on both
 * enter and exit.
 */
package com.lanlalix.ecrumb.app.settings;

import android.app.FragmentTransaction;
import android.content.DialogInterface;

import com.lanlalix.ecrumb.app.R;

class CreateAccountClickListener implements DialogInterface.OnClickListener {
    final LoginCallback callback;

    CreateAccountClickListener(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The transaction goes through the LoginFragment held by the callback, so that fragment
        // must still be attached when the button is pressed.
        FragmentTransaction ft = callback.fragment.getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.crossfade_in, R.animator.crossfade_out, R.animator.crossfade_in, R.animator.crossfade_out);
        ft.replace(R.id.container, ProfileFragment.newInstance(true));
        ft.commit();
    }
}
