/*
 * Builds a ViewPager whose pages come from a TutorialPagerAdapter holding this fragment, with a
 * TutorialPageChangeListener for the indicator.
 */
package com.lanlalix.ecrumb.app.misc;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanlalix.ecrumb.app.R;

/**
 * The tutorial's pages, one image each, with an "n / N" indicator.
 */
public class TutorialFragment extends BaseFragment {

    /**
     * Pages appear in this order, and getBitmapDrawableForPosition indexes the array directly, so
     * positions run from 0 to 2.
     */
    final int[] IMAGE_LIST = {R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3};
    TextView indicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Crashlytics.getInstance().core.log("TutorialFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        indicator = (TextView) view.findViewById(R.id.indicator);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new TutorialPagerAdapter(this));
        TutorialPageChangeListener pageChangeListener = new TutorialPageChangeListener(this);
        pager.setOnPageChangeListener(pageChangeListener);
        // Called by hand for page 0 because ViewPager does not report its first page as a
        // selection, and the indicator would otherwise stay blank until the first swipe.
        pageChangeListener.onPageSelected(0);
        return view;
    }

    BitmapDrawable getBitmapDrawableForPosition(int position) {
        // Decodes a fresh full-size bitmap on every call; nothing is cached here.
        return new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), IMAGE_LIST[position]));
    }
}
