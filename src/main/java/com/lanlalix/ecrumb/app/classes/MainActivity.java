package com.lanlalix.ecrumb.app.classes;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.GPSService;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.misc.FirstTimeFragment;
import com.lanlalix.ecrumb.app.ride.RideSetupFragment;

/**
 * The launcher: the screens live in R.id.container, beside the navigation drawer. The first start
 * shows the welcome screen; once a profile is stored, ride set-up.
 */
public class MainActivity extends Activity {

    /**
     * Cleared while a ride goes on, so that closing this screen leaves GPSService running.
     */
    public boolean shouldStopService = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            int userID = UserPrefService.getUserID(getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS));
            Fragment first = userID == -1 ? FirstTimeFragment.newInstance() : RideSetupFragment.newInstance(null, null);
            getFragmentManager().beginTransaction().replace(R.id.container, first).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (shouldStopService) {
            stopService(new Intent(this, GPSService.class));
        }
        super.onDestroy();
    }
}
