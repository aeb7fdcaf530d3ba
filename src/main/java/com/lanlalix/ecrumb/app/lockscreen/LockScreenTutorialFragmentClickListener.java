/*
 * Forwards each click on the view it is set on to the tutorial fragment, which opens the image
 * gallery.
 */
package com.lanlalix.ecrumb.app.lockscreen;

import android.view.View;

class LockScreenTutorialFragmentClickListener implements View.OnClickListener {
  private final LockScreenTutorialFragment fragment;

  LockScreenTutorialFragmentClickListener(final LockScreenTutorialFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(final View view) {
    fragment.launchImageGallery();
  }
}
