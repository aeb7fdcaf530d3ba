/*
 * Keeps the tutorial's page indicator in step with the pager. Only page selection is handled, and
 * the scroll callbacks are left empty.
 */
package com.lanlalix.ecrumb.app.misc;

import android.support.v4.view.ViewPager;

/**
 * Listen for page changes to change indicator label.
 */
class TutorialPageChangeListener implements ViewPager.OnPageChangeListener {
    final TutorialFragment fragment;

    TutorialPageChangeListener(TutorialFragment fragmentIn) {
        fragment = fragmentIn;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions start at zero, so the first of five images reads "1 / 5".
        fragment.indicator.setText((position + 1) + " / " + fragment.IMAGE_LIST.length);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
