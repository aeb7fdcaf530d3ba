/*
 * Fills a plain list with the navigation_items strings, and a NavigationDrawerItemClickListener
 * holding this fragment handles taps. selectItem swaps the screen in R.id.container with a
 * crossfade and closes the drawer. Nothing is added to the back stack, so Back does not return to
 * the previous top screen.
 */
package com.lanlalix.ecrumb.app.misc;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.lockscreen.LockscreenSetupFragment;
import com.lanlalix.ecrumb.app.ride.RideSetupFragment;
import com.lanlalix.ecrumb.app.settings.SettingsFragment;

/**
 * The drawer's list of top screens, in the order of R.array.navigation_items.
 */
public class NavigationDrawerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.navigation_items)));
        listView.setOnItemClickListener(new NavigationDrawerItemClickListener(this));
        return listView;
    }

    public void selectItem(int position) {
        Fragment fragment;
        // Position 0, and any position past 2, gives ride set-up; these positions must follow the
        // order of the resource array.
        switch (position) {
            case 1:
                fragment = LockscreenSetupFragment.newInstance();
                break;
            case 2:
                fragment = new SettingsFragment();
                break;
            default:
                fragment = RideSetupFragment.newInstance(null, null);
                break;
        }
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.crossfade_in, R.animator.crossfade_out)
                .replace(R.id.container, fragment)
                .commit();
        ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
    }
}
