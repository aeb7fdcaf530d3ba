/*
 * Checks that a fresh install opens on FirstTimeFragment. With a UserID stored, MainActivity opens
 * ride set-up, and drawer rows 1, 2 and 0 lead to lock-screen setup, settings and back to ride
 * set-up. TestSupport supplies the preferences, the activity start, idling and clicks.
 */
package com.lanlalix.ecrumb.app;

import static com.lanlalix.ecrumb.app.TestSupport.prefs;
import static com.lanlalix.ecrumb.app.TestSupport.shown;
import static com.lanlalix.ecrumb.app.TestSupport.startMain;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lanlalix.ecrumb.app.classes.MainActivity;
import com.lanlalix.ecrumb.app.lockscreen.LockscreenSetupFragment;
import com.lanlalix.ecrumb.app.misc.FirstTimeFragment;
import com.lanlalix.ecrumb.app.ride.RideSetupFragment;
import com.lanlalix.ecrumb.app.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the app's start and its navigation drawer; job 14 through the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartShowsWelcome() {
        assertTrue(shown(startMain().get()) instanceof FirstTimeFragment);
    }

    @Test
    public void drawerReachesEachScreenOnceAProfileIsStored() {
        // Any stored UserID counts as a profile. commit writes synchronously, so the value is in
        // place before the activity starts.
        prefs().edit().putInt("UserID", 3).commit();
        MainActivity activity = startMain().get();
        assertTrue(shown(activity) instanceof RideSetupFragment);

        // The drawer fragment's view is the ListView itself; each click passes the row index as
        // both position and id.
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 1, 1);
        // Runs the pending fragment transaction before the shown fragment is checked.
        TestSupport.idle();
        assertTrue(shown(activity) instanceof LockscreenSetupFragment);

        drawer.performItemClick(null, 2, 2);
        TestSupport.idle();
        assertTrue(shown(activity) instanceof SettingsFragment);
        // Twitter sign-in can't be had here: its stand-in answers TwitterCallback with failure.
        TestSupport.click(activity, R.id.twitterLoginButton);

        drawer.performItemClick(null, 0, 0);
        TestSupport.idle();
        assertTrue(shown(activity) instanceof RideSetupFragment);
    }
}
