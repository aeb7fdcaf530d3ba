/*
 * Forwards each click on a navigation drawer row to the owning fragment's selectItem, passing only
 * the row's adapter position.
 */
package com.lanlalix.ecrumb.app.misc;

import android.view.View;
import android.widget.AdapterView;

/**
 * Selects the clicked navigation drawer item.
 */
class NavigationDrawerItemClickListener implements AdapterView.OnItemClickListener {
    final NavigationDrawerFragment fragment;

    NavigationDrawerItemClickListener(NavigationDrawerFragment fragmentIn) {
        fragment = fragmentIn;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.selectItem(position);
    }
}
