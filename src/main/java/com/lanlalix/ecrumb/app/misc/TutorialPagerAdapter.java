/*
 * Supplies one ImageView per entry in the owning fragment's IMAGE_LIST, each filled with the
 * drawable the fragment builds for that position. The page object returned to the pager is the
 * view itself, which is why isViewFromObject compares by identity.
 */
package com.lanlalix.ecrumb.app.misc;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

/**
 * A simple pager adapter showing the tutorial images.
 */
class TutorialPagerAdapter extends PagerAdapter {
    final TutorialFragment fragment;

    TutorialPagerAdapter(TutorialFragment fragmentIn) {
        fragment = fragmentIn;
    }


    @Override
    public int getCount() {
        return fragment.IMAGE_LIST.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        // The view is created in the fragment's activity, so the fragment has to be attached while
        // pages are built.
        ImageView imageView = new ImageView(fragment.getActivity());
        imageView.setImageDrawable(fragment.getBitmapDrawableForPosition(position));
        ((ViewPager) parent).addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Crashlytics.getInstance().core.log("TutorialFragment imageSwitcher destroyItem");
        // The view is removed without requesting a new layout pass, since the pager lays out its
        // children again itself.
        container.removeViewInLayout((ImageView) object);
    }
}
